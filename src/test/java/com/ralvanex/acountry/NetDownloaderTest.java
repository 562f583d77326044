/*
 * Runs NetDownloader against a local HTTP server that echoes each request's method, path,
 * Content-Type and body, answering 404 for /missing and 200 for every other path. The tests check
 * the id, status and body the engine receives for synchronous and asynchronous requests and for
 * failures, and how the active network maps to an interface type. The server listens on a loopback
 * port the system picks, and the game is launched before NetDownloader is built from the activity.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvanex.engine.Engine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetDownloaderTest extends GameTest
{
	private HttpServer server;
	private String base;
	private NetDownloader net;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			// The echoed body has the form "METHOD path Content-Type body", so the engine's record
			// shows exactly what was sent.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + type + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		launch();
		net = new NetDownloader(controller.get());
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void getAndPostDeliverBodyAndStatusToTheEngine()
	{
		// With the async flag false, each result is already in Engine.calls when sendHttpRequest
		// returns, so the last four calls are these four requests in order.
		net.sendHttpRequest(1, base + "/hello", "GET", new byte[0], false, "", 5);
		net.sendHttpRequest(2, base + "/save", "post", "a=1".getBytes(), false, "", 0);
		net.sendHttpRequest(3, base + "/blob", "POST", new byte[] {'x', 'y'}, false, "application/octet-stream", 0);
		net.sendHttpRequest(4, base + "/missing", "GET", new byte[0], false, "", 0);

		assertEquals("http 1 status=200 body='GET /hello null '", Engine.calls.get(Engine.calls.size() - 4));
		// The lowercase method is sent as POST, and a body with an empty content type goes out as
		// application/x-www-form-urlencoded; a GET with no body has no Content-Type, which the
		// server echoes as null.
		assertEquals("http 2 status=200 body='POST /save application/x-www-form-urlencoded a=1'", Engine.calls.get(Engine.calls.size() - 3));
		assertEquals("http 3 status=200 body='POST /blob application/octet-stream xy'", Engine.calls.get(Engine.calls.size() - 2));
		assertTrue(Engine.calls.get(Engine.calls.size() - 1).startsWith("http 4 status=404"));
	}

	@Test
	public void asyncRequestIsCountedUntilItsResultIsDelivered() throws Exception
	{
		net.sendHttpRequest(7, base + "/later", "GET", new byte[0], true, "", 0);
		// An async request is counted as active straight away, and the count drops back to 0 once
		// its result reaches the engine.
		assertEquals(1, net.getActiveRequestsCount());
		awaitUntil(() -> net.getActiveRequestsCount() == 0, 5000);
		assertEquals(0, net.getActiveRequestsCount());
		assertTrue(Engine.calls.contains("http 7 status=200 body='GET /later null '"));
	}

	@Test
	public void failuresReachTheEngineWithStatusZero()
	{
		// With the server stopped, both requests reach the engine with status 0 and a null body.
		server.stop(0);
		net.sendHttpRequest(8, base + "/gone", "GET", new byte[0], false, "", 1);
		net.sendHttpRequest(9, base + "/x", "PUT", new byte[0], false, "", 0);
		assertTrue(Engine.calls.contains("http 8 status=0 body=null"));
		assertTrue(Engine.calls.contains("http 9 status=0 body=null"));
	}

	@Test
	public void hostAvailabilityFollowsTheActiveNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager)controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// A mobile network maps to NET_INTERFACE_WWAN, and no active network maps to
		// NET_INTERFACE_NONE, for the same host.
		assertEquals(NetDownloader.NET_INTERFACE_WWAN, net.isHostAvailable("example.com"));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(NetDownloader.NET_INTERFACE_NONE, net.isHostAvailable("example.com"));
	}
}
