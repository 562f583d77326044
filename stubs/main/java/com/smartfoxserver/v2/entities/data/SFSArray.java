// Stand-in for the SmartFoxServer 2X client library (not served by any registry): an array of
// values that travels inside an SFSObject.
package com.smartfoxserver.v2.entities.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SFSArray implements ISFSArray, Serializable {
    private final List<Object> elements = new ArrayList<>();

    public void add(Object element) {
        elements.add(element);
    }

    public int size() {
        return elements.size();
    }

    public Object getElementAt(int index) {
        return elements.get(index);
    }
}
