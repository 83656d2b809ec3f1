/*
 * Shows a full-screen login page in a WebView and closes once a sign-in cookie appears. onCreate
 * reads the start URL from the launching Intent and builds a back button above a WebView obtained
 * from CookieJar; onResume loads the start URL. A WebViewClient watches every page start: once
 * navigation leaves the start URL for a non-https page, loading is halted and the cookies for
 * LEGO_DOMAIN_URL are checked, and a match marks CookieJar's login complete and finishes the
 * activity. Backing out sets CookieJar's mUserQuit flag instead. The static timeouts and domain
 * URL are also read by LegoHTTPPostHandler.
 */
package com.eltevan.tech.legoid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

public class LoginActivity extends Activity
{
    /**
     * Intent extra keys; WEBVIEW_URL must be supplied, since onResume loads it as given.
     */
    public static final String WEBVIEW_URL = "com.eltevan.tech.legoid.login.WEBVIEW_URL";
    public static final String WEBVIEW_GAMEOBJECT = "com.eltevan.tech.legoid.login.WEBVIEW_GAMEOBJECT";

    /**
     * Connection and read timeouts in milliseconds, where 60000 is one minute.
     */
    public static int TIME_OUT_CONNECTION = 60000;
    public static int TIME_OUT_SOCKET = 60000;

    /**
     * Domain whose cookies decide when login is done and are sent with background POSTs.
     */
    public static String LEGO_DOMAIN_URL = "http://lego.com";

    private WebView            mWebView;
    private String             mUrl;
    private Button             mBackButton;
    private String             mGameObject;
    private PowerManager.WakeLock wl;
    private RelativeLayout layout= null;

    @Override
    public void onAttachedToWindow()  {
        // Lets the login window wake the screen, show over the lock screen and keep the display on
        // while visible.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            );
    }

    @Override
    public void onBackPressed()
    {
        // The superclass is not called, so the back key halts loading and records the quit without
        // finishing the activity.
        mWebView.stopLoading();
        CookieJar.getInstance().mUserQuit = true;
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        mUrl        = intent.getStringExtra(WEBVIEW_URL);
        mGameObject = intent.getStringExtra(WEBVIEW_GAMEOBJECT);

	    final Activity activity = this;
	    // onCreate already runs on the UI thread, so this Runnable runs at once and mWebView
	    // exists before onResume touches it.
	    this.runOnUiThread(new Runnable() {
	        public void run() {

	            layout = new RelativeLayout(activity);
	            
	            setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		        layout.setFocusable(true);
		        layout.setFocusableInTouchMode(true);
	            
				mBackButton = new Button(activity);
				mBackButton.setText("back");
				mBackButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					    activity.finish();
					    // Called after finish so the back button also halts loading and sets
					    // mUserQuit, as the back key does.
					    activity.onBackPressed();
					}
				});
				// The BELOW rule for the web view refers to this id.
				mBackButton.setId(1);
	            mBackButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            layout.addView(mBackButton);
	            
			    mWebView = CookieJar.getInstance().createWebView( activity );
			    WebSettings settings = mWebView.getSettings();
		        mWebView.setVisibility(View.VISIBLE);
			    // Together with overview mode and wide viewport this zooms out so the page's full
			    // width fits the screen.
			    mWebView.setInitialScale(1);
			    settings.setLoadWithOverviewMode(true);
			    settings.setUseWideViewPort(true);
			    settings.setJavaScriptEnabled(true);
			    settings.setLightTouchEnabled(true);
			    mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);  
			    mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	            layout.addView(mWebView);
	            // The cast holds only after addView, which gives the child RelativeLayout
	            // parameters in place of the plain ViewGroup ones.
	            RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
	            
	            // place the web view below the back button
	            webViewParams.addRule(RelativeLayout.BELOW, 1);
			    mWebView.setWebChromeClient(new WebChromeClient());
			    mWebView.setWebViewClient(new WebViewClient()
			    {
			    	@Override
			    	public void onPageStarted(WebView view, String url, Bitmap favicon)
			    	{
			    		// The start URL loads untouched; only later page starts are examined.
			    		if (url.equalsIgnoreCase(mUrl))
			    		{
			    			return;
			    		}
		    			Log.w("4t2", "Page load start: " + url);
		    			// Any https page keeps loading, so only a plain http page start reaches
		    			// the cookie check.
		    			if (url.startsWith("https://"))
		    			{
		    				return;
		    			}
		    			
		    			String cookies = CookieJar.getInstance().getCookieManager().getCookie(LEGO_DOMAIN_URL);
		    			// Loading is halted whether or not the cookie is found, so without it the
		    			// activity stays open with navigation stopped.
		    			mWebView.stopLoading();
				    	// Either of the two cookie names counts as signed in; the test is a
				    	// substring match on the whole cookie string.
				    	if ((cookies != null) && (cookies.contains(".ASPXAUTH") || cookies.contains("L.S")))
				    	{
				    		Log.w("4t2", "Auth cookie found");
				    		CookieJar.getInstance().setLoginComplete();
				    		activity.finish();
				    	}
	    			}
		    		
				    @Override
				    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				    {
				    	// Errors are only logged and neither close the activity nor change
				    	// CookieJar.
				    	Log.e("4t2", "ErrorCode=" + errorCode + ", " + description + " (url [" + failingUrl + "]");
				    }
			    });
			    
		        layout.requestFocus();
	            mWebView.setFocusable(true);
	            mWebView.setFocusableInTouchMode(true);
	            mWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP); 
			}
	     });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onPause()
    {
        super.onPause();
    }
	
	@Override
    public void onResume()
    {
        // Loads the start URL on the first resume only, so coming back keeps the page in progress.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mWebView.getUrl() != null) return;
                Log.i("4t2", "Loading URL from Login Activity: " + mUrl);
                mWebView.loadUrl(mUrl);
            }
        });
        super.onResume();
    }
}
