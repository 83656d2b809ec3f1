/*
 * Keeps one process-wide cookie store and web view that every activity shares. createInstance
 * builds the single instance once: it starts cookie syncing, turns cookies on and wipes any stored
 * cookies. getInstance returns that instance. A login-complete flag lives beside it so callers can
 * record and check whether sign-in has finished.
 */
package com.eltevan.tech.legoid;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

/**
 * Common web view and cookies for all activities to use.
 */
public class CookieJar
{

	private CookieSyncManager mCookieSyncManager;
	private CookieManager mCookieManager;
	private WebView mWebView;
	private boolean mLoginComplete = false;
	public boolean mUserQuit = false;
	
	private static CookieJar instance;
	
	private CookieJar(Context context) {
		mCookieSyncManager = CookieSyncManager.createInstance(context);
		mCookieSyncManager.startSync();
		mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		mCookieManager.removeAllCookie();
	}
	public static void createInstance(Context context)
	{
	
		// Only the first call builds the jar; later calls ignore their context and keep the
		// existing cookies.
		if(instance == null)
		{
			instance = new CookieJar(context);
		}
	
	}
	public static CookieJar getInstance()
	{
		if(instance == null)
		{
			// This only logs, so callers still get null if createInstance has not run.
			Log.e("4t2", "Must create the cookie jar before accessing it");
		}
		
		return instance;
	}
	
	public void clearLoginComplete()
	{
		mLoginComplete = false;
	}
	/**
	 * Each call replaces the shared web view, and getWebView then returns the newest one.
	 */
	public WebView createWebView(Context context)
	{
		mWebView = new WebView(context);
		return mWebView;
	}
	public CookieManager getCookieManager()
	{
		return mCookieManager;
	}
	public WebView getWebView()
	{
		return mWebView;
	}
	
	public boolean isLoginComplete()
	{
		return mLoginComplete;
	}
	public void setLoginComplete()
	{
		mLoginComplete = true;
	}
}
