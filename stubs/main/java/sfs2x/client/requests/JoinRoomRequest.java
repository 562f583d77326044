// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package sfs2x.client.requests;

public class JoinRoomRequest extends BaseRequest {
    public JoinRoomRequest(String name, String password) {
        super("joinRoom");
        message.put("name", name);
        message.put("pass", password);
    }
}
