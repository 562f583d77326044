// Stand-in for the SmartFoxServer 2X client library (not served by any registry).
package sfs2x.client.requests;

public class CreateRoomRequest extends BaseRequest {
    public CreateRoomRequest(RoomSettings settings, boolean autoJoin) {
        super("createRoom");
        message.put("name", settings.getName());
        message.put("autoJoin", autoJoin);
    }
}
