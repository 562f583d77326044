// Stand-in for the SmartFoxServer 2X client library (not served by any registry): a buddy
// variable.
package sfs2x.client.entities.variables;

public class BuddyVariable {
    private final String name;
    private final Object value;

    public BuddyVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
