// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class LoginRequest extends BaseRequest {
    public LoginRequest(String userName, String password, String zone, SFSObject params) {
        super("login");
        message.put("user", userName);
        message.put("pass", password);
        message.put("zone", zone);
        message.put("params", params);
    }
}
