// Stand-in for the SmartFoxServer 2X client library (not served by any registry): a joined room
// and its variables.
package sfs2x.client.entities;

import java.util.Map;

import sfs2x.client.entities.variables.RoomVariable;

public class Room {
    private final int id;
    private final String name;
    private final Map<String, String> variables;

    public Room(int id, String name, Map<String, String> variables) {
        this.id = id;
        this.name = name;
        this.variables = variables;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RoomVariable getVariable(String name) {
        String value = variables.get(name);
        return value == null ? null : new RoomVariable(name, value);
    }
}
