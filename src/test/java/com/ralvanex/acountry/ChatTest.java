/*
 * Drives a ChatClientAdapter against a local ChatServer and checks what reaches the engine:
 * connecting, logging in, joining a room, messages, room variables, buddy info, extension replies,
 * failed logins, lag monitoring and a dropped connection. Each test gets its own server, created
 * before the game launches and closed afterwards. connected() hands back a client whose connection
 * is complete and whose engine call log has just been emptied, so index-based checks count only
 * later calls. Work done on client threads is waited for through awaitEngine, which also runs what
 * those threads post to the main looper.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvanex.engine.Engine;
import com.ralvanex.server.ChatServer;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChatTest extends GameTest
{
	/**
	 * Created before each test's launch and closed after it, so each test talks to a server of its
	 * own.
	 */
	private ChatServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new ChatServer();
		launch();
	}

	@After
	public void stopServer() throws Exception
	{
		server.close();
	}

	/**
	 * Login comes before connect here, and only the connection is awaited; callers still log in
	 * and await loginCompleted themselves. Clearing Engine.calls last means Engine.calls.get(0) in
	 * a caller is the first call after the connection.
	 */
	private ChatClientAdapter connected(String user) throws InterruptedException
	{
		ChatClientAdapter chat = new ChatClientAdapter();
		chat.login(user, "pw", "west3d");
		chat.connect(server.host(), server.port());
		awaitEngine("chat connected");
		assertTrue(chat.isConnectionCompleted());
		Engine.calls.clear();
		return chat;
	}

	@Test
	public void loginJoinTalkAndLeave() throws Exception
	{
		ChatClientAdapter chat = connected("bob");
		// Joining before login sends the engine nothing; the full call list checked at the end
		// starts with loginCompleted.
		chat.joinChat("town", "");
		chat.login("bob", "pw", "west3d");
		awaitEngine("chat loginCompleted");
		assertTrue(chat.isLoginCompleted());
		assertEquals("chat loginCompleted serverTime=set", Engine.calls.get(0));

		chat.createChat("town");
		chat.joinChat("town", "");
		awaitEngine("chat joined");
		assertTrue(chat.isChatJoinCompleted());
		// On a fresh server the first room created gets id 1.
		assertEquals(1, chat.getRoomId());
		chat.sendMessage("hello town");
		awaitEngine("chat message");
		// Logout and disconnect together give the engine only connectionLost, after which
		// isLoginCompleted is false.
		chat.logout();
		chat.disconnect();
		awaitEngine("chat connectionLost");

		// History and notifications are empty because bob is the first user to join the room.
		assertEquals(Arrays.asList("chat loginCompleted serverTime=set", "chat joined history='' notifications=''",
				"chat message bob: hello town", "chat connectionLost"), Engine.calls);
		assertFalse(chat.isLoginCompleted());
	}

	@Test
	public void roomVariablesAndBuddiesReachTheNextUser() throws Exception
	{
		ChatClientAdapter bob = connected("bob");
		SFSParamWrapper params = new SFSParamWrapper();
		params.addString("level", "12");
		params.addString("nick", "Bobby");
		// The level and nick sent with bob's login are what ann later reads back as JSON from
		// getBuddiesInfo.
		bob.login_with_params("bob", "pw", "west3d", params.getParams());
		awaitEngine("chat loginCompleted");
		bob.createChat("town");
		bob.joinChat("town", "");
		awaitEngine("chat joined");
		bob.sendMessage("first");
		awaitEngine("chat message");
		// Set after bob has joined, so it shows up in the joined call of the next user.
		server.setNotifications("town", "fair today");

		ChatClientAdapter ann = connected("ann");
		ann.login_with_token("ann", "token-1", "west3d");
		awaitEngine("chat loginCompleted");
		ann.joinChat("town", "");
		awaitEngine("chat joined");
		// The joined call carries the room history with bob's earlier message and the
		// notifications set on the server.
		assertTrue(Engine.calls.contains("chat joined history='bob: first' notifications='fair today'"));
		assertEquals("fair today", ann.getChatStringValue("notifications"));
		// A room variable that does not exist gives an empty string, not null.
		assertEquals("", ann.getChatStringValue("missing"));
		JSONObject buddy = new JSONObject(ann.getBuddiesInfo("bob"));
		assertEquals("12", buddy.getString("level"));
		assertEquals("Bobby", buddy.getString("nick"));
		// An unknown buddy also gives an empty string.
		assertEquals("", ann.getBuddiesInfo("nobody"));
	}

	@Test
	public void extensionResponsesComeBackAsCommandThenParams() throws Exception
	{
		ChatClientAdapter chat = connected("bob");
		chat.login("bob", "pw", "west3d");
		awaitEngine("chat loginCompleted");
		SFSParamWrapper request = new SFSParamWrapper();
		request.addInteger("gift", 3);
		chat.sendExtensionRequest("send_gift", request.getParams());
		awaitEngine("chat extension");

		// The reply reaches the engine as a command call just before the last call, with its
		// params kept in Engine.lastObject.
		assertEquals("chat command send_gift", Engine.calls.get(Engine.calls.size() - 2));
		SFSParamWrapper response = new SFSParamWrapper();
		response.setParams(Engine.lastObject);
		assertEquals(3, response.getInteger("gift"));
		// The server echoes the gift value and adds a positive server_time.
		assertTrue(response.getLong("server_time") > 0);
	}

	@Test
	public void loginErrorsLostConnectionsAndLag() throws Exception
	{
		ChatClientAdapter chat = connected("bob");
		// An empty password makes login fail.
		chat.login("bob", "", "west3d");
		awaitEngine("chat loginFailed");
		assertFalse(chat.isLoginCompleted());

		// The average ping is 0 until the lag monitor has taken a sample.
		assertEquals(0, chat.getAveragePingTime());
		server.setLatency(40);
		chat.enableLagMonitor(true, 1, 5);
		// Waits up to 200 × 10 ms = 2 s for the first non-zero average; with 40 ms of server
		// latency it has to be at least 40.
		for (int i = 0; i < 200 && chat.getAveragePingTime() == 0; i++)
			Thread.sleep(10);
		assertTrue(chat.getAveragePingTime() >= 40);

		chat.login("bob", "pw", "west3d");
		awaitEngine("chat loginCompleted");
		// A drop on the server side clears both the login and the connection flags.
		server.dropConnections();
		awaitEngine("chat connectionLost");
		assertFalse(chat.isLoginCompleted());
		assertFalse(chat.isConnectionCompleted());
	}

	@Test
	public void paramWrapperGivesTypedDefaultsForMissingKeys()
	{
		SFSParamWrapper params = new SFSParamWrapper();
		// A missing key gives a typed default: 0, false, 0.0, an empty string and empty arrays,
		// but null from getObject.
		assertEquals(0, params.getInteger("x"));
		assertFalse(params.getBoolean("x"));
		assertEquals(0.0, params.getDouble("x"), 0);
		assertEquals(0, params.getLong("x"));
		assertEquals("", params.getString("x"));
		assertEquals(0, params.getStringArray("x").length);
		assertEquals(0, params.getObjectArray("x").length);
		assertEquals(0, params.getByteArray("x").length);
		assertNull(params.getObject("x"));

		params.addStringArray("names", new String[] {"a", "b"});
		params.addBoolean("ok", true);
		params.addDouble("rate", 1.5);
		// getParams exposes the backing SFSObject, so an SFSArray put straight into it is read
		// back by getObjectArray as its elements.
		SFSObject raw = (SFSObject)params.getParams();
		SFSArray items = new SFSArray();
		items.add(7);
		raw.putSFSArray("items", items);
		assertArrayEquals(new String[] {"a", "b"}, params.getStringArray("names"));
		assertTrue(params.getBoolean("ok"));
		assertEquals(1.5, params.getDouble("rate"), 0);
		assertArrayEquals(new Object[] {7}, params.getObjectArray("items"));
	}
}
