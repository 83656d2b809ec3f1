package com.eltevan.tech.legoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game engine's part, with Robolectric as the Android host: log in, then one GET and
 * one POST with the session. Run it with: mvn -q test -Dtest=WebViewPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginExample
{
	@Test
	public void run() throws Exception
	{
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		SiteStandIn site = new SiteStandIn();
		WebViewPlugin plugin = new WebViewPlugin("LoginManager");

		plugin.login(site.url("/login"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
		// The web page's part: it leaves an auth cookie, then the flow leaves for a plain http page.
		CookieJar.getInstance().getCookieManager().setCookie(LoginActivity.LEGO_DOMAIN_URL, ".ASPXAUTH=session42");
		WebView webView = CookieJar.getInstance().getWebView();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, site.url("/home"), null);
		System.out.println("login complete: " + CookieJar.getInstance().isLoginComplete()
				+ ", user quit: " + CookieJar.getInstance().mUserQuit + ", activity closed: " + login.isFinishing());

		plugin.get(site.url("/score"), new String[] {"level", "name"}, new String[] {"3", "Brick Master"});
		System.out.print(nextMessage());
		plugin.post(site.url("/score"), new String[] {"level", "points"}, new String[] {"3", "1200"});
		System.out.print(nextMessage());
		site.stop();
	}

	/**
	 * Runs the main looper until the plug-in sends the game its next message, or ten seconds
	 * pass, and returns what the engine printed for it.
	 */
	static String nextMessage() throws InterruptedException
	{
		PrintStream console = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		try
		{
			for(long end = System.currentTimeMillis() + 10000; sent.size() == 0 && System.currentTimeMillis() < end;)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
		finally
		{
			System.setOut(console);
		}
		return sent.toString();
	}
}
