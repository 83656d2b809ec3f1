/*
 * Bridges the game engine to the login screen and the HTTP handlers. login resets the shared
 * CookieJar's login flags and opens LoginActivity. get and post build name/value pairs and start
 * an asynchronous handler, which reports back through the IAsyncCaller methods; each of those
 * sends one message to the game object. The constructor creates the CookieJar instance that the
 * other methods then read.
 */
package com.eltevan.tech.legoid;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's start, created and called by the game engine. Every request's outcome goes back
 * as a message to the game object named when the plug-in was made.
 */
public class WebViewPlugin implements IAsyncCaller
{
	private String mGameObject;
	/**
	 * Only the most recently started request is kept, so cancel reaches that one alone.
	 */
	private AsyncTask<String, Boolean, String> mTask;

	public WebViewPlugin(String gameObject)
	{
		mGameObject = gameObject;
		CookieJar.createInstance(UnityPlayer.currentActivity);
	}

	public void login(String url)
	{
		CookieJar.getInstance().clearLoginComplete();
		CookieJar.getInstance().mUserQuit = false;
		Intent intent = new Intent(UnityPlayer.currentActivity, LoginActivity.class);
		intent.putExtra(LoginActivity.WEBVIEW_URL, url);
		intent.putExtra(LoginActivity.WEBVIEW_GAMEOBJECT, mGameObject);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public void get(String url, String[] names, String[] values)
	{
		mTask = new LegoHTTPGetHandler(this, UnityPlayer.currentActivity, url, pairs(names, values)).execute();
	}

	public void post(String url, String[] names, String[] values)
	{
		mTask = new LegoHTTPPostHandler(this, UnityPlayer.currentActivity, url, pairs(names, values)).execute();
	}

	public void cancel()
	{
		if(mTask != null)
		{
			mTask.cancel(true);
		}
	}

	private static List<NameValuePair> pairs(String[] names, String[] values)
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Pairs are matched by index, so values must be at least as long as names; any extra
		// values are ignored.
		for(int i = 0; i < names.length; i++)
		{
			pairs.add(new BasicNameValuePair(names[i], values[i]));
		}
		return pairs;
	}

	public void notifyCallerOnPostExecute(String result)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "OnRequestComplete", result);
	}

	public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message)
	{
		// The game gets the error name and its text joined, for example "SocketTimeout: Read timed
		// out".
		UnityPlayer.UnitySendMessage(mGameObject, "OnConnectionFailure", error.name() + ": " + message);
	}

	public void notifyCallerOnRequestCancelled()
	{
		UnityPlayer.UnitySendMessage(mGameObject, "OnRequestCancelled", "");
	}
}
