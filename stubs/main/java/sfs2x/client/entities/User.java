// Stand-in for the SmartFoxServer 2X client library (not served by any registry): a user.
package sfs2x.client.entities;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
