// Stand-in for the SmartFoxServer 2X client library (not served by any registry): the settings
// of a room to create.
package sfs2x.client.requests;

public class RoomSettings {
    private final String name;

    public RoomSettings(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
