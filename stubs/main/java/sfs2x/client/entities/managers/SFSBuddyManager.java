// Stand-in for the SmartFoxServer 2X client library (not served by any registry): the buddy
// list the server sends at login.
package sfs2x.client.entities.managers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sfs2x.client.entities.Buddy;

public class SFSBuddyManager {
    private final Map<String, Buddy> buddies = new ConcurrentHashMap<>();

    public Buddy getBuddyByName(String name) {
        return buddies.get(name);
    }

    public void setBuddies(Map<String, Map<String, Object>> list) {
        buddies.clear();
        for (Map.Entry<String, Map<String, Object>> b : list.entrySet())
            buddies.put(b.getKey(), new Buddy(b.getKey(), b.getValue()));
    }
}
