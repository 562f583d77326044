// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
    public SFSException(String message) {
        super(message);
    }
}
