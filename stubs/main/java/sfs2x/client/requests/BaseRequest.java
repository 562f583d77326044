// Stand-in for the SmartFoxServer 2X client library (not served by any registry): a request, sent
// to the server as a map of its fields (see SmartFox).
package sfs2x.client.requests;

import java.util.HashMap;

public abstract class BaseRequest {
    protected final HashMap<String, Object> message = new HashMap<>();

    protected BaseRequest(String request) {
        message.put("req", request);
    }

    public HashMap<String, Object> getMessage() {
        return message;
    }
}
