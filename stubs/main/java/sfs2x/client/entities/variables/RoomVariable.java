// Stand-in for the SmartFoxServer 2X client library (not served by any registry): a room
// variable, held as a string.
package sfs2x.client.entities.variables;

public class RoomVariable {
    private final String name;
    private final String value;

    public RoomVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getStringValue() {
        return value;
    }
}
