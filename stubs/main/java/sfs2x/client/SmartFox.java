// Stand-in for the SmartFoxServer 2X client library (not served by any registry). It talks to a
// chat server over a TCP socket, each message a serialized map of fields (requests carry "req",
// answers "evt"), and fires the library's events to the listeners from its reader thread.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.managers.SFSBuddyManager;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.util.LagMonitor;

public class SmartFox {
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final SFSBuddyManager buddyManager = new SFSBuddyManager();
    private volatile Socket socket;
    private ObjectOutputStream out;
    private volatile Room lastJoinedRoom;
    private volatile LagMonitor lagMonitor;
    private boolean useBlueBox = false;

    /**
     * The debug flag is ignored here, so nothing is logged apart from listener failures. In the
     * library it turns on the client's debug logging.
     */
    public SmartFox(boolean debug) {
    }

    public void setUseBlueBox(boolean value) {
        useBlueBox = value;
    }

    public boolean useBlueBox() {
        return useBlueBox;
    }

    /**
     * Gives "http" whenever BlueBox is switched on, even though connect always opens a plain TCP
     * socket here. The library falls back to HTTP tunnelling only when the socket connection
     * fails, and reports the mode actually in use.
     */
    public String getConnectionMode() {
        return useBlueBox ? "http" : "socket";
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public SFSBuddyManager getBuddyManager() {
        return buddyManager;
    }

    public Room getLastJoinedRoom() {
        return lastJoinedRoom;
    }

    public LagMonitor getLagMonitor() {
        return lagMonitor;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void connect(final String host, final int port) {
        Thread reader = new Thread(() -> {
            ObjectInputStream in;
            try {
                Socket s = new Socket(host, port);
                synchronized (this) {
                    out = new ObjectOutputStream(s.getOutputStream());
                    out.flush();
                }
                in = new ObjectInputStream(s.getInputStream());
                socket = s;
            } catch (IOException e) {
                fire("connection", "success", false, "errorMessage", e.getMessage());
                return;
            }
            fire("connection", "success", true);
            read(in);
        }, "sfs-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        close();
    }

    private void close() {
        Socket s = socket;
        socket = null;
        lastJoinedRoom = null;
        if (lagMonitor != null)
            lagMonitor.stop();
        try {
            if (s != null)
                s.close();
        } catch (IOException ignored) {
        }
    }

    public void send(BaseRequest request) {
        write(request.getMessage());
    }

    private synchronized void write(HashMap<String, Object> message) {
        try {
            if (out != null) {
                out.writeObject(message);
                out.reset();
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    public void enableLagMonitor(boolean enabled, int interval, int queueSize) {
        if (lagMonitor != null)
            lagMonitor.stop();
        lagMonitor = enabled ? new LagMonitor(interval, queueSize, this::write) : null;
    }

    @SuppressWarnings("unchecked")
    private void read(ObjectInputStream in) {
        try {
            while (true) {
                HashMap<String, Object> m = (HashMap<String, Object>)in.readObject();
                String evt = (String)m.get("evt");
                switch (evt) {
                    case "login":
                        buddyManager.setBuddies((Map<String, Map<String, Object>>)m.get("buddies"));
                        fire(evt, "user", new User((String)m.get("user")), "data", m.get("data"));
                        break;
                    case "roomJoin":
                        lastJoinedRoom = new Room((Integer)m.get("id"), (String)m.get("name"), (Map<String, String>)m.get("vars"));
                        fire(evt, "room", lastJoinedRoom);
                        break;
                    case "publicMessage":
                        fire(evt, "sender", new User((String)m.get("sender")), "message", m.get("message"), "room", lastJoinedRoom);
                        break;
                    case "extensionResponse":
                        fire(evt, "cmd", m.get("cmd"), "params", (SFSObject)m.get("params"));
                        break;
                    case "pong":
                        LagMonitor monitor = lagMonitor;
                        if (monitor != null)
                            fire("pingPong", "lagValue", monitor.onPong((Long)m.get("t")));
                        break;
                    default:
                        fire(evt, "error", m.get("error"));
                }
            }
        } catch (Exception e) {
            // Only "manual" (after disconnect has cleared the socket) and "unknown" are reported
            // here. The library also gives reasons such as "idle", "kick" and "ban" when the
            // server ends the session.
            boolean manual = socket == null;
            close();
            fire("connectionLost", "reason", manual ? "manual" : "unknown");
        }
    }

    private void fire(String type, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            args.put((String)keyValues[i], keyValues[i + 1]);
        BaseEvent event = new BaseEvent(type, args);
        for (IEventListener listener : listeners.getOrDefault(type, new ArrayList<>())) {
            try {
                listener.dispatch(event);
            } catch (Exception e) {
                System.err.println("[SmartFox] listener failed on " + type + ": " + e);
            }
        }
    }
}
