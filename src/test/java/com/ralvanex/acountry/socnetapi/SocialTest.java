/*
 * End-to-end tests of the social-network adapters built by NetworkFactory, run against local fake
 * servers. Before each test, every network's API and OAuth endpoints are pointed at those servers,
 * and only then is the game launched. Each adapter reports to the engine as "social <Adapter>
 * <event> [code]" calls, which the tests await and compare. Login, invite and post pages appear in
 * dialogs and are answered through Browser.followLogin. Several tests also check that access
 * tokens never appear in the logs.
 */
package com.ralvanex.acountry.socnetapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameTest;
import com.ralvanex.device.AdvertisingIdService;
import com.ralvanex.device.Browser;
import com.ralvanex.device.FacebookHosts;
import com.ralvanex.device.GamesSignIn;
import com.ralvanex.engine.Engine;
import com.ralvanex.server.SocialServers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends GameTest
{
	/**
	 * Fake network servers, started before each test and closed after it.
	 */
	private SocialServers servers;
	/**
	 * Taken from the engine after launch, so every adapter it builds sees the redirected
	 * endpoints.
	 */
	private NetworkFactory factory;

	@Before
	public void startServers() throws Exception
	{
		// The fake servers get the same secrets as the game's adapter configuration, so the
		// signatures the adapters compute can be verified.
		servers = new SocialServers(Map.of(
				"vk_iphone_secret_id", GameConfig.getSocNetAdapterPreferences("vk", false).getString("vk_iphone_secret_id"),
				"od_app_secret", GameConfig.getSocNetAdapterPreferences("od", false).getString("app_secret"),
				"mm_secret_key", GameConfig.getSocNetAdapterPreferences("mm", false).getString("secret_key")));
		// VK and Moi Mir read their endpoints from adapter preferences; VK's API path ends in
		// "/method/" and Moi Mir's in "/api".
		for (String net : new String[] {"vk", "mm"}) {
			GameConfig.getSocNetAdapterPreferences(net, false).putString("api_server", servers.url(net) + (net.equals("vk") ? "/method/" : "/api"));
			GameConfig.getSocNetAdapterPreferences(net, false).putString("oauth_server", servers.url(net) + "/oauth");
		}
		// The OK SDK's server comes from a system property and Facebook's from FacebookHosts.
		System.setProperty("ok.api.server", servers.url("ok"));
		FacebookHosts.install(servers.url("fb"));
		AdvertisingIdService.install(RuntimeEnvironment.getApplication());
		// The adapters' network calls need the INTERNET permission granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Launch comes last, after every endpoint has been redirected.
		launch();
		factory = (NetworkFactory)Engine.networkFactory;
	}

	@After
	public void stopServers()
	{
		// Clearing the property keeps the redirect from leaking into later test classes.
		System.clearProperty("ok.api.server");
		servers.close();
	}

	/**
	 * Returns the latest engine call that starts with the prefix; it throws if there is none.
	 */
	private static String last(String prefix)
	{
		List<String> calls = engineCallsOf(prefix);
		return calls.get(calls.size() - 1);
	}

	@Test
	public void sqLoginGetsTheDevicesUserFromTheGameServer() throws Exception
	{
		NetworkAdapter sq = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_social_quantum, 0);
		// The SQ adapter logs in against the server URL it is given.
		assertTrue(sq.login(servers.url("sq")));
		awaitEngine("social SQAdapter loginComplete");
		assertEquals(32, sq.getAccessToken().length());
		assertTrue(new JSONObject(sq.getUserProfile()).getString("user_id").startsWith("5000"));

		// An unreachable port is reported as loginError -4.
		sq.login("http://127.0.0.1:1");
		awaitEngine("social SQAdapter loginError");
		assertEquals("social SQAdapter loginError -4", last("social SQAdapter loginError"));
	}

	@Test
	public void vkLoginsThroughItsPageThenProfileFriendsAndLogout() throws Exception
	{
		NetworkAdapter vk = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_vkontakte, 1);
		vk.login(servers.url("sq"));
		// The VK login page opens in a dialog, and followLogin submits it.
		Browser.followLogin(ShadowDialog.getLatestDialog());
		awaitEngine("social VkontakteAdapter loginComplete");
		// The token is the one the fake server issues for user 1001, checked through
		// NetworkAdapter.md5.
		assertEquals(NetworkAdapter.md5("VK1001"), vk.getAccessToken());
		JSONObject me = new JSONObject(vk.getUserProfile());
		assertEquals("Ivan", me.getString("first_name"));
		assertEquals("male", me.getString("gender"));
		// Packed auth params are newline-separated lines starting with "access_token", so the
		// token is the second line.
		assertTrue(vk.getPackedAuthParams().startsWith("access_token\n"));

		assertTrue(vk.queryFriends());
		awaitEngine("social VkontakteAdapter friendsComplete");
		assertEquals(SocialServers.FRIENDS, new JSONArray(vk.getFriendsProfiles()).length());
		// The request id 77 comes back in the engine call for this batch.
		assertTrue(vk.requestUsersProfiles("2001,2005", 77));
		awaitEngine("social VkontakteAdapter usersProfiles 77");
		// Of the two requested profiles, one has a real avatar and one has the default.
		assertTrue(last("social VkontakteAdapter usersProfiles").contains("\"is_default_avatar\":false"));
		assertTrue(last("social VkontakteAdapter usersProfiles").contains("\"is_default_avatar\":true"));
		String token = vk.getPackedAuthParams().split("\n")[1];
		// No log message may contain the token.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));

		assertTrue(vk.logout());
		assertTrue(Engine.called("social VkontakteAdapter logoutComplete"));
		// After logout, the saved token info can no longer be read.
		assertFalse(((VkontakteAdapter)vk).readTokenInfo());
	}

	@Test
	public void vkLoginRefusedOnItsPageIsACancel() throws Exception
	{
		NetworkAdapter vk = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_vkontakte, 2);
		// The server refuses the next login, and that refusal must reach the engine as loginError
		// -6, its only call.
		servers.denyNextLogin = "access_denied";
		vk.login(servers.url("sq"));
		Browser.followLogin(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("social VkontakteAdapter loginError -6"), engineCallsOf("social VkontakteAdapter"));
	}

	/** The user signs in on OK's page through the SDK's screens while the game is paused. */
	private void okLogin(NetworkAdapter ok) throws Exception
	{
		ok.login(servers.url("sq"));
		// The game is paused while the SDK's screens are in front, and resumed once they finish.
		controller.pause();
		Intent authIntent = shadowOf(controller.get()).getNextStartedActivity();
		// Each SDK screen is built from the intent the previous one started, because Robolectric
		// does not chain activities itself.
		ActivityController<ru.ok.android.sdk.OkAuthActivity> auth = Robolectric.buildActivity(ru.ok.android.sdk.OkAuthActivity.class, authIntent).setup();
		Intent webIntent = shadowOf(auth.get()).getNextStartedActivity();
		OkWebviewActivity web = Robolectric.buildActivity(OkWebviewActivity.class, webIntent).setup().get();
		Browser.followLogin(ShadowDialog.getLatestDialog());
		assertTrue(web.isFinishing());
		// The web screen's result is handed to the auth activity by hand, which then has up to 5
		// seconds to finish.
		shadowOf(auth.get()).receiveResult(webIntent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		awaitUntil(() -> auth.get().isFinishing(), 5000);
		controller.resume();
	}

	@Test
	public void okLoginsThroughTheSdkThenPagesFriendsBy50AndInvites() throws Exception
	{
		NetworkAdapter ok = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_odnoklassniki, 0);
		okLogin(ok);
		awaitEngine("social OdnoklassnikiAdapter loginComplete");
		// A successful login produces exactly one engine call.
		assertEquals(Arrays.asList("social OdnoklassnikiAdapter loginComplete"), engineCallsOf("social OdnoklassnikiAdapter"));
		assertEquals(NetworkAdapter.md5("OD1001"), ok.getAccessToken());
		assertEquals("od1001", new JSONObject(ok.getUserProfile()).getString("user_id"));

		assertTrue(ok.queryFriends());
		awaitEngine("social OdnoklassnikiAdapter friendsComplete");
		// Friend info is fetched in pages of at most 50; sorting lets the pages arrive in any
		// order.
		assertEquals(Arrays.asList(20, 50, 50), servers.okInfoPages.stream().sorted().toList());
		JSONArray friends = new JSONArray(ok.getFriendsProfiles());
		int invitable = 0;
		for (int i = 0; i < friends.length(); i++)
			invitable += friends.getJSONObject(i).getBoolean("can_be_invited") ? 1 : 0;
		// The fake server marks a third of the friends as invitable.
		assertEquals(SocialServers.FRIENDS / 3, invitable);

		assertTrue(ok.inviteFriend("2003", "Join my town"));
		awaitEngine("social OdnoklassnikiAdapter inviteComplete");
		// The invite reaches the server with the friend id and the text.
		assertEquals(Arrays.asList("2003 Join my town"), servers.okInvites);
	}

	@Test
	public void okFailuresReachTheEngineOnceEach() throws Exception
	{
		NetworkAdapter ok = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_odnoklassniki, 0);
		// failing names the server method that fails, so each failure must produce exactly one
		// matching engine call.
		servers.failing = "users.getCurrentUser";
		okLogin(ok);
		awaitEngine("social OdnoklassnikiAdapter loginError");
		servers.failing = "get_sq_sig";
		okLogin(ok);
		awaitUntil(() -> engineCallsOf("social OdnoklassnikiAdapter loginError").size() > 1, 5000);
		servers.failing = null;
		okLogin(ok);
		awaitEngine("social OdnoklassnikiAdapter loginComplete");

		servers.failing = "friends.getByDevices";
		assertTrue(ok.queryFriends());
		awaitEngine("social OdnoklassnikiAdapter friendsError");
		servers.failing = "friends.get";
		assertTrue(ok.queryFriends());
		awaitUntil(() -> engineCallsOf("social OdnoklassnikiAdapter friendsError").size() > 1, 5000);
		servers.failing = "friends.appInvite";
		assertTrue(ok.inviteFriend("2003", "Join my town"));
		awaitEngine("social OdnoklassnikiAdapter inviteError");
		servers.failing = null;
		assertTrue(ok.inviteFriend("2003", "Join my town"));
		awaitEngine("social OdnoklassnikiAdapter inviteComplete");
		// A failed current-user call gives -1 and a failed signature call gives -4; both friends
		// failures and the invite failure give -1.
		assertEquals(Arrays.asList("social OdnoklassnikiAdapter loginError -1", "social OdnoklassnikiAdapter loginError -4",
				"social OdnoklassnikiAdapter loginComplete", "social OdnoklassnikiAdapter friendsError -1", "social OdnoklassnikiAdapter friendsError -1",
				"social OdnoklassnikiAdapter inviteError -1", "social OdnoklassnikiAdapter inviteComplete"), engineCallsOf("social OdnoklassnikiAdapter"));
	}

	@Test
	public void okFanClubOpensItsPageWhenTheEngineGaveOne() throws Exception
	{
		NetworkAdapter ok = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_odnoklassniki, 0);
		// With no fan-club URL, nothing opens.
		assertFalse(ok.loginFanClub(2));
		ok.setFanClubUrl("https://ok.ru/group/west3d");
		// Even with the URL set, isFanClubAvailable(1) is false, while loginFanClub(2) opens the
		// page.
		assertFalse(ok.isFanClubAvailable(1));
		assertTrue(ok.loginFanClub(2));
		// The page opens through a started intent that carries the URL.
		assertEquals("https://ok.ru/group/west3d", shadowOf(controller.get()).getNextStartedActivity().getDataString());
	}

	/**
	 * The engine sets the app id and logs in; the user answers the SDK's login screen on its page
	 * and the system hands its result back.
	 */
	private NetworkAdapter facebookLogin() throws Exception
	{
		// The adapter needs the app id to be set before login.
		ACountry.facebookDelegate.setAppID("411977828960172", false);
		NetworkAdapter fb = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_facebook, 0);
		assertTrue(fb.login(""));
		Intent login = shadowOf(controller.get()).getNextStartedActivity();
		ActivityController<FacebookActivity> started = Robolectric.buildActivity(FacebookActivity.class, login);
		// The calling activity must be set so the SDK screen can return its result.
		shadowOf(started.get()).setCallingActivity(controller.get().getComponentName());
		FacebookActivity screen = started.setup().get();
		Browser.followLogin(ShadowDialog.getLatestDialog());
		assertTrue(screen.isFinishing());
		// The result is delivered back to the game activity, as the system would do.
		shadowOf(controller.get()).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return fb;
	}

	@Test
	public void facebookLoginsThroughItsPageWithTheUsersNamesOrIsCancelled() throws Exception
	{
		NetworkAdapter fb = facebookLogin();
		awaitEngine("social FacebookAdapter loginComplete");
		JSONObject me = new JSONObject(fb.getUserProfile());
		assertEquals("1001", me.getString("user_id"));
		assertEquals("Petrov", me.getString("last_name"));
		// The avatar link is built from the user id.
		assertTrue(me.getString("avatar").contains("/1001/picture"));
		assertTrue(fb.isLogged());
		// No social requests are pending right after login.
		assertEquals(0, fb.getSocialRequest(true).size());

		assertTrue(fb.logout());
		assertTrue(Engine.called("social FacebookAdapter logoutComplete"));
		// Logout clears the SDK's current access token.
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(fb.isLogged());
		servers.denyNextLogin = "access_denied";
		// A refused login is reported as loginError -6.
		facebookLogin();
		assertEquals("social FacebookAdapter loginError -6", last("social FacebookAdapter"));
		fb.logout();
	}

	@Test
	public void facebookFriendsArriveThenAnInviteAndAPostAreSent() throws Exception
	{
		NetworkAdapter fb = facebookLogin();
		awaitEngine("social FacebookAdapter loginComplete");
		assertTrue(fb.queryFriends());
		awaitEngine("social FacebookAdapter friendsComplete");
		JSONArray friends = new JSONArray(fb.getFriendsProfiles());
		assertEquals(SocialServers.FRIENDS, friends.length());
		// Friends keep the server's order, so the seventh is "No7".
		assertEquals("No7", friends.getJSONObject(6).getString("last_name"));

		assertTrue(fb.inviteFriend("2007", "Join my town"));
		// The invite and the wall post each open a dialog that followLogin answers.
		Browser.followLogin(ShadowDialog.getLatestDialog());
		assertEquals("social FacebookAdapter inviteComplete", last("social FacebookAdapter"));
		// The post fields go in a mutable HashMap copied from the immutable map.
		assertTrue(fb.sendToWall(new HashMap<String, String>(Map.of("name", "My town", "link", "https://west3d.example/")), null, 0, 0));
		Browser.followLogin(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("2007 Join my town"), servers.fbRequests);
		assertEquals(Arrays.asList("My town https://west3d.example/"), servers.fbPosts);
		String token = AccessToken.getCurrentAccessToken().getToken();
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
		fb.logout();
	}

	@Test
	public void googlePlayServicesSignInAnswersWithThePlayerOrACancel() throws Exception
	{
		NetworkAdapter gps = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_google_play_services, 0);
		// Without the sign-in service, login fails at once with -3.
		assertFalse(gps.login(""));
		assertEquals("social GooglePlayServicesAdapter loginError -3", last("social GooglePlayServicesAdapter"));

		GamesSignIn signIn = GamesSignIn.install(RuntimeEnvironment.getApplication());
		// Once the sign-in service is installed, the network is reported as available.
		assertEquals(1, factory.isNetworkAvailable(NetworkTypes.sqc_network_google_play_services));
		assertTrue(gps.login(""));
		// Leaving sign-in successfully completes the login, with the player id as user_id; leaving
		// without success gives loginError -6.
		signIn.leave(controller.get(), true);
		assertEquals("social GooglePlayServicesAdapter loginComplete", last("social GooglePlayServicesAdapter"));
		assertEquals(signIn.playerId, new JSONObject(gps.getUserProfile()).getString("user_id"));
		assertTrue(gps.login(""));
		signIn.leave(controller.get(), false);
		assertEquals("social GooglePlayServicesAdapter loginError -6", last("social GooglePlayServicesAdapter"));
	}

	@Test
	public void moiMirLoginsThroughItsPageThenProfileAndFriends() throws Exception
	{
		NetworkAdapter mm = (NetworkAdapter)factory.createAdapter(NetworkTypes.sqc_network_moi_mir, 0);
		mm.login("");
		// Moi Mir's login page is answered in its dialog like VK's.
		Browser.followLogin(ShadowDialog.getLatestDialog());
		awaitEngine("social MoiMirAdapter loginComplete");
		assertEquals("Ivan", new JSONObject(mm.getUserProfile()).getString("first_name"));
		assertTrue(mm.queryFriends());
		awaitEngine("social MoiMirAdapter friendsComplete");
		assertEquals(SocialServers.FRIENDS, new JSONArray(mm.getFriendsProfiles()).length());
	}

	@Test
	public void rulesForProfilesPagesAndUnknownNetworks() throws Exception
	{
		// VK sex 1 becomes "female", and the camera placeholder photo marks a default avatar.
		UserProfile vk = UserProfile.parseVkontakteProfile(new JSONObject("{\"uid\":7,\"first_name\":\"A\",\"sex\":1,\"photo_big\":\"https://vk.com/images/camera_200.png\"}"));
		assertEquals("7", vk.getUserID());
		assertEquals("female", vk.getGender());
		assertTrue(vk.isDefaultAvatar());
		// An OK profile takes its avatar from pic_2, which here is not a default.
		UserProfile ok = UserProfile.parseOdnoklassnikiProfile(new JSONObject("{\"uid\":\"8\",\"gender\":\"male\",\"pic_2\":\"p.jpg\"}"));
		assertEquals("p.jpg", ok.getAvatar());
		assertFalse(ok.isDefaultAvatar());

		JSONArray ids = new JSONArray();
		for (int i = 0; i < 101; i++)
			ids.put("u" + i);
		// 101 ids in pages of 50 give three comma-joined strings, the last holding only "u100".
		List<String> pages = NetworkAdapter.jsonArrayToListOfString(ids, 50);
		assertEquals(3, pages.size());
		assertEquals("u100", pages.get(2));
		assertTrue(pages.get(0).endsWith(",u49"));

		// An unsupported network yields a null adapter, while Twitter still reports 1 for
		// availability.
		assertNull(factory.createAdapter(NetworkTypes.sqc_network_kakao, 0));
		assertEquals(1, factory.isNetworkAvailable(NetworkTypes.sqc_network_twitter));
	}
}
