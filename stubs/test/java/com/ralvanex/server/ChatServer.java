// Stand-in for the game's SmartFox chat server, which cannot be had here. It listens on this
// machine (127.0.0.1, a free port) and speaks the SmartFox stand-in's protocol (serialized maps).
// Logins need a name and a password or an access token ("at"); a user's other login params are
// what its buddies see. Rooms keep their last 20 messages ("messages" variable) and a
// "notifications" variable; messages go to everyone in the room; extension requests are answered
// with their own params plus "server_time". Pings are answered after a set latency.
package com.ralvanex.server;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChatServer implements AutoCloseable {
    static final int HISTORY = 20;

    static class ChatRoom {
        final int id;
        final String password;
        final List<Client> users = new ArrayList<>();
        final LinkedList<String> history = new LinkedList<>();
        String notifications = "";

        ChatRoom(int id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    class Client extends Thread {
        final Socket socket;
        ObjectOutputStream out;
        String name;
        HashMap<String, Object> variables = new HashMap<>();
        ChatRoom room;

        Client(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        synchronized void send(Object... keyValues) {
            HashMap<String, Object> m = new HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2)
                m.put((String)keyValues[i], keyValues[i + 1]);
            try {
                out.writeObject(m);
                out.reset();
                out.flush();
            } catch (IOException ignored) {
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (true) {
                    HashMap<String, Object> m = (HashMap<String, Object>)in.readObject();
                    if ("ping".equals(m.get("req")))
                        Thread.sleep(latencyMs);
                    handle(this, m);
                }
            } catch (Exception e) {
                leave(this);
            }
        }
    }

    private volatile int latencyMs = 0;
    private final ServerSocket server;
    private final List<Client> clients = new ArrayList<>();
    private final Map<String, ChatRoom> rooms = new HashMap<>();

    public ChatServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Client c = new Client(server.accept());
                    synchronized (this) {
                        clients.add(c);
                    }
                    c.start();
                }
            } catch (IOException ignored) {
            }
        }, "chat-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Answers pings after this many ms, as a slow network would. */
    public void setLatency(int ms) {
        latencyMs = ms;
    }

    public synchronized void setNotifications(String roomName, String text) {
        rooms.get(roomName).notifications = text;
    }

    /** Drops every connection, as a server restart would. */
    public synchronized void dropConnections() throws IOException {
        for (Client c : clients)
            c.socket.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    private synchronized void handle(Client c, HashMap<String, Object> m) {
        switch ((String)m.get("req")) {
            case "login": {
                SFSObject params = (SFSObject)m.get("params");
                String user = (String)m.get("user");
                String pass = (String)m.get("pass");
                boolean token = params != null && params.containsKey("at") && !params.getUtfString("at").isEmpty();
                if (user == null || user.isEmpty() || ((pass == null || pass.isEmpty()) && !token)) {
                    c.send("evt", "loginError", "error", "bad credentials");
                    return;
                }
                c.name = user;
                if (params != null)
                    for (String key : new String[] {"level", "nick"})
                        if (params.containsKey(key))
                            c.variables.put(key, params.getUtfString(key));
                // Every other logged-in connection counts as a buddy, and the list is sent once,
                // at login. In SmartFoxServer each user has its own buddy list, which the server's
                // buddy manager keeps and updates.
                HashMap<String, HashMap<String, Object>> buddies = new HashMap<>();
                for (Client other : clients)
                    if (other != c && other.name != null)
                        buddies.put(other.name, other.variables);
                SFSObject data = new SFSObject();
                data.putLong("server_time", System.currentTimeMillis() / 1000);
                c.send("evt", "login", "user", user, "data", data, "buddies", buddies);
                break;
            }
            case "logout":
                leave(c);
                c.name = null;
                c.send("evt", "logout");
                break;
            case "createRoom":
                if (rooms.containsKey((String)m.get("name"))) {
                    c.send("evt", "roomCreationError", "error", "room exists");
                } else {
                    // The request is read only for its name, so every room gets an empty password,
                    // and a join succeeds only with no pass or an empty one. SmartFoxServer rooms
                    // can be created with a password.
                    rooms.put((String)m.get("name"), new ChatRoom(rooms.size() + 1, ""));
                    c.send("evt", "roomAdd");
                }
                break;
            case "joinRoom": {
                ChatRoom room = rooms.get((String)m.get("name"));
                String pass = (String)m.get("pass");
                if (c.name == null || room == null || !room.password.equals(pass == null ? "" : pass)) {
                    c.send("evt", "roomJoinError", "error", "cannot join");
                    return;
                }
                leave(c);
                c.room = room;
                room.users.add(c);
                HashMap<String, String> vars = new HashMap<>();
                vars.put("messages", String.join("\n", room.history));
                vars.put("notifications", room.notifications);
                c.send("evt", "roomJoin", "id", room.id, "name", m.get("name"), "vars", vars);
                break;
            }
            case "publicMessage":
                if (c.room != null) {
                    c.room.history.add(c.name + ": " + m.get("message"));
                    while (c.room.history.size() > HISTORY)
                        c.room.history.removeFirst();
                    for (Client u : c.room.users)
                        u.send("evt", "publicMessage", "sender", c.name, "message", m.get("message"));
                }
                break;
            case "extension": {
                SFSObject params = (SFSObject)m.get("params");
                params.putLong("server_time", System.currentTimeMillis() / 1000);
                c.send("evt", "extensionResponse", "cmd", m.get("cmd"), "params", params);
                break;
            }
            case "ping":
                c.send("evt", "pong", "t", m.get("t"));
                break;
        }
    }

    private synchronized void leave(Client c) {
        if (c.room != null)
            c.room.users.remove(c);
        c.room = null;
    }
}
