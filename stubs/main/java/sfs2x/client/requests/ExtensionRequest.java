// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class ExtensionRequest extends BaseRequest {
    public ExtensionRequest(String command, SFSObject params) {
        super("extension");
        message.put("cmd", command);
        message.put("params", params);
    }
}
