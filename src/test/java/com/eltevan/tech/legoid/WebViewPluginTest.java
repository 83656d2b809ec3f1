package com.eltevan.tech.legoid;

import static com.eltevan.tech.legoid.WebViewPluginExample.nextMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job through WebViewPlugin, as the game engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest
{
	private SiteStandIn site;
	/**
	 * Lets a request hang, so that tests can reach the read timeout and cancellation.
	 */
	private HttpServer stalling;
	/**
	 * Released once for each /stall request received, so a test can wait until its request is
	 * really in flight.
	 */
	private final Semaphore stalled = new Semaphore(0);
	private WebViewPlugin plugin;

	@Before
	public void startGame() throws Exception
	{
		// Every test is a new run of the game, with a new cookie jar.
		ReflectionHelpers.setStaticField(CookieJar.class, "instance", null);
		// A fresh activity means getNextStartedActivity sees only the intents started in this
		// test.
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		site = new SiteStandIn();
		// Takes requests on /stall and never answers them; other paths get 404.
		stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		stalling.createContext("/stall", exchange -> stalled.release());
		stalling.start();
		// Made after the singleton is cleared, so its constructor creates this test's new
		// CookieJar.
		plugin = new WebViewPlugin("LoginManager");
	}

	@After
	public void stopGame()
	{
		// TIME_OUT_SOCKET is static, so a lowered value would otherwise carry into later tests.
		LoginActivity.TIME_OUT_SOCKET = 60000;
		site.stop();
		stalling.stop(0);
	}

	private LoginActivity login()
	{
		plugin.login(site.url("/login"));
		// setup takes the activity through create, start and resume, so its WebView exists and has
		// loaded the start URL.
		return Robolectric.buildActivity(LoginActivity.class,
				shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
	}

	private void pageStarted(String url)
	{
		WebView webView = CookieJar.getInstance().getWebView();
		// Stands in for the WebView starting to load a page, which is when LoginActivity inspects
		// the cookies.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
	}

	private String stallingUrl(String path)
	{
		return "http://127.0.0.1:" + stalling.getAddress().getPort() + path;
	}

	@Test
	public void loginLoadsTheStartPageAndStaysOpenWithoutAuthCookie()
	{
		LoginActivity activity = login();
		Intent intent = activity.getIntent();
		assertEquals(site.url("/login"), intent.getStringExtra(LoginActivity.WEBVIEW_URL));
		assertEquals("LoginManager", intent.getStringExtra(LoginActivity.WEBVIEW_GAMEOBJECT));
		assertEquals(site.url("/login"), shadowOf(CookieJar.getInstance().getWebView()).getLastLoadedUrl());

		// With an auth cookie present, a page start on the start URL itself or on an https page is
		// expected to leave the activity open.
		CookieJar.getInstance().getCookieManager().setCookie(LoginActivity.LEGO_DOMAIN_URL, ".ASPXAUTH=t");
		pageStarted(site.url("/login"));
		pageStarted("https://secure.example/login");
		assertFalse(activity.isFinishing());
		assertFalse(CookieJar.getInstance().isLoginComplete());

		// Only a non-auth cookie is left, so even a plain http page after login is expected not to
		// complete it.
		CookieJar.getInstance().getCookieManager().removeAllCookie();
		CookieJar.getInstance().getCookieManager().setCookie(LoginActivity.LEGO_DOMAIN_URL, "visitor=1");
		pageStarted(site.url("/home"));
		assertFalse(activity.isFinishing());
		assertFalse(CookieJar.getInstance().isLoginComplete());
	}

	@Test
	public void loginCompletesWithEitherAuthCookieAndIsClearedByTheNextLogin()
	{
		// Each round logs in again, so the first assertion checks that the previous round's
		// completion was cleared.
		for(String cookie : new String[] {".ASPXAUTH=t", "L.S=t"})
		{
			LoginActivity activity = login();
			assertFalse(CookieJar.getInstance().isLoginComplete());
			CookieJar.getInstance().getCookieManager().removeAllCookie();
			CookieJar.getInstance().getCookieManager().setCookie(LoginActivity.LEGO_DOMAIN_URL, cookie);
			pageStarted(site.url("/home"));
			assertTrue(cookie, activity.isFinishing());
			assertTrue(cookie, CookieJar.getInstance().isLoginComplete());
		}
	}

	@Test
	public void backKeySetsUserQuitAndBackButtonAlsoCloses()
	{
		LoginActivity activity = login();
		// The back key is expected to set the quit flag without closing the activity.
		activity.onBackPressed();
		assertTrue(CookieJar.getInstance().mUserQuit);
		assertFalse(activity.isFinishing());

		activity = login();
		assertFalse(CookieJar.getInstance().mUserQuit);
		// The view with id 1 is clicked as the back button that the test name refers to.
		activity.findViewById(1).performClick();
		assertTrue(CookieJar.getInstance().mUserQuit);
		assertTrue(activity.isFinishing());
		assertFalse(CookieJar.getInstance().isLoginComplete());
	}

	@Test
	public void getSendsEncodedPairsAndCookiesAndHandsBackTheJoinedBody() throws Exception
	{
		CookieJar.getInstance().getCookieManager().setCookie(LoginActivity.LEGO_DOMAIN_URL, ".ASPXAUTH=t");
		plugin.get(site.url("/score"), new String[] {"level", "player name"}, new String[] {"3", "Brick & Co"});
		assertEquals("LoginManager.OnRequestComplete: GET /score?level=3&player+name=Brick+%26+Co;"
				+ " cookie=.ASPXAUTH=t; form=\n", nextMessage());
	}

	@Test
	public void postSendsPairsAsFormBodyWithCookies() throws Exception
	{
		CookieJar.getInstance().getCookieManager().setCookie(LoginActivity.LEGO_DOMAIN_URL, "L.S=t");
		// "12 00" is expected as 12+00 and Ω as its UTF-8 bytes, %CE%A9.
		plugin.post(site.url("/score"), new String[] {"level", "points", "name"}, new String[] {"3", "12 00", "\u03a9"});
		assertEquals("LoginManager.OnRequestComplete: POST /score; cookie=L.S=t; form=level=3&points=12+00&name=%CE%A9\n",
				nextMessage());
	}

	@Test
	public void failuresReachTheGame() throws Exception
	{
		int closedPort;
		// Binding and then closing a socket yields a port with no listener, so the connection is
		// refused.
		try(ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		plugin.get("http://127.0.0.1:" + closedPort + "/score", new String[0], new String[0]);
		assertTrue(nextMessage().startsWith("LoginManager.OnConnectionFailure: ResponseError: "));

		// A 300 ms read timeout makes the stalled request fail quickly.
		LoginActivity.TIME_OUT_SOCKET = 300;
		plugin.post(stallingUrl("/stall"), new String[] {"level"}, new String[] {"3"});
		assertEquals("LoginManager.OnConnectionFailure: SocketTimeout: Read timed out\n", nextMessage());

		// A 404 from the stalling server is expected to arrive as a completed request with an
		// empty result, not as a failure.
		plugin.get(stallingUrl("/missing"), new String[0], new String[0]);
		assertEquals("LoginManager.OnRequestComplete: \n", nextMessage());
	}

	@Test
	public void cancelDuringAStalledRequestTellsTheGame() throws Exception
	{
		LoginActivity.TIME_OUT_SOCKET = 300;
		plugin.get(stallingUrl("/stall"), new String[0], new String[0]);
		// Waiting for the server to get the request ensures that cancel interrupts a request in
		// flight, well before the 300 ms timeout.
		assertTrue(stalled.tryAcquire(10, TimeUnit.SECONDS));
		plugin.cancel();
		assertEquals("LoginManager.OnRequestCancelled: \n", nextMessage());
	}
}
