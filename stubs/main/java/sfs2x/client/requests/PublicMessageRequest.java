// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package sfs2x.client.requests;

public class PublicMessageRequest extends BaseRequest {
    public PublicMessageRequest(String text) {
        super("publicMessage");
        message.put("message", text);
    }
}
