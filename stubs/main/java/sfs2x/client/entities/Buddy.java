// Stand-in for the SmartFoxServer 2X client library (not served by any registry): a buddy and
// the variables the server sent for it.
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sfs2x.client.entities.variables.BuddyVariable;

public class Buddy {
    private final String name;
    private final List<BuddyVariable> variables = new ArrayList<>();

    public Buddy(String name, Map<String, Object> variables) {
        this.name = name;
        for (Map.Entry<String, Object> v : variables.entrySet())
            this.variables.add(new BuddyVariable(v.getKey(), v.getValue()));
    }

    public String getName() {
        return name;
    }

    public List<BuddyVariable> getVariables() {
        return variables;
    }
}
