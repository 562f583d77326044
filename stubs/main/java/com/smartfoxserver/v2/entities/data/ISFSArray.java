// Stand-in for the SmartFoxServer 2X client library (not served by any registry): an array of
// typed values.
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
    int size();

    Object getElementAt(int index);
}
