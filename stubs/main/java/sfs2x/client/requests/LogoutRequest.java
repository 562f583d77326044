// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package sfs2x.client.requests;

public class LogoutRequest extends BaseRequest {
    public LogoutRequest() {
        super("logout");
    }
}
