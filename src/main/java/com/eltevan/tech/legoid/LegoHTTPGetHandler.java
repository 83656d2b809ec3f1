/*
 * Runs an HTTP GET off the UI thread and reports the outcome to an IAsyncCaller. The query string
 * is built from name/value pairs, and the request carries the cookies stored for the site domain.
 * A 200 response is read into one string. Each failure type is mapped to a ConnectionErrors value
 * and a message, and onPostExecute sends either that failure or the body back to the caller.
 */
package com.eltevan.tech.legoid;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LegoHTTPGetHandler extends AsyncTask<String, Boolean, String>
{
	private IAsyncCaller req = null;	
	private HttpClient httpClient;
    private HttpResponse httpResponse;
    private HttpEntity entity;
    private InputStream inStream;
    private BufferedReader reader;
    private StringBuilder builder;
    private HttpParams httpParameters;
    private HttpGet httpGet;
   
    private String errorMessage;
    private ConnectionErrors error = null;

	/**
	 * req receives every callback, url is the base address, and urlVariables become the encoded
	 * query string.
	 */
	public LegoHTTPGetHandler(IAsyncCaller req, Context context, String url, List<NameValuePair> urlVariables)
	{
		this.req = req;
		requestUrl = url;
		urlGetVars = urlVariables;
		CookieSyncManager.createInstance(context);	
	}
	
	 private String requestUrl = null;
	  private List<NameValuePair> urlGetVars = null;

	  @Override
	  protected String doInBackground(String[] params)
	  {
		  if(!requestUrl.endsWith("?")) requestUrl += "?";
		  	 
		  requestUrl += URLEncodedUtils.format(urlGetVars, "UTF-8");
		  
		  String result = "";
		  try
		  {
			  httpParameters = new BasicHttpParams();
			  HttpConnectionParams.setConnectionTimeout(httpParameters, LoginActivity.TIME_OUT_CONNECTION);
		      HttpConnectionParams.setSoTimeout(httpParameters, LoginActivity.TIME_OUT_SOCKET);
			  httpClient = new DefaultHttpClient(httpParameters);
			  httpGet = new HttpGet(requestUrl);
			  // Sends the domain cookies from the shared CookieManager, so this request uses the
			  // same session the web view established.
			  httpGet.addHeader("cookie", CookieManager.getInstance().getCookie(LoginActivity.LEGO_DOMAIN_URL));
			  
			  httpResponse = httpClient.execute(httpGet);
		      //The website should return a 200 OK to indicate success
			  if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
		      {
				  entity = httpResponse.getEntity();
				  if (entity != null) 
		    	  {
					 inStream = entity.getContent();
		    		 builder = new StringBuilder();
		    		 reader = new BufferedReader(new InputStreamReader(inStream),8192);
		    		 // readLine drops line breaks, so the lines are joined with nothing between
		    		 // them.
		    		 for (String line = null; (line = reader.readLine()) != null;) 
		    		 {
		    			 // Once the task is cancelled, the request is aborted and any partial text
		    			 // is discarded, which leaves an empty result.
		    			 if(!isCancelled()) builder.append(line); 
		    			 else
		    			 {
		    				 httpGet.abort();
		    				 builder = new StringBuilder();
		    				 break;
		    			 }
		    		 }
		    		result = builder.toString();
		    	  }
			  }
		  }
		  catch(MalformedURLException mue)
		  {
			  // An address that cannot be parsed is reported as HttpConnectionTimeout.
			  this.error = ConnectionErrors.HttpConnectionTimeout;
		      this.errorMessage = "requested url malformed!";
		      mue.printStackTrace();
		  }
		  catch(ClientProtocolException cpe)
		  {
			  this.error = ConnectionErrors.ResponseError;
		      this.errorMessage = cpe.getMessage();
		  }
		  catch(SocketTimeoutException se)
		  {
			  //Gets thrown when gaps in receiving data are greater than the time out value for the connection
			  //I.e. poor network halts communication with the server.
			  this.error = ConnectionErrors.SocketTimeout;
		      this.errorMessage = se.getMessage();
		  }
		  catch(ConnectTimeoutException ce)
		  {
			  //Gets thrown when the time to connection is greater than the time out value for the connection
			  this.error = ConnectionErrors.HttpConnectionTimeout;
		      this.errorMessage = ce.getMessage();
		  }
		  catch(IOException e)
		  {
			  //Any other I/O failure while talking to the server
			  this.error = ConnectionErrors.ResponseError;
		      this.errorMessage = e.getMessage();
		  }
		  finally
		  {
			  // If closing the reader or stream throws, the remaining cleanup steps are skipped.
			  try
			  {
				  if(reader != null)
				  {
					  reader.close();
					  reader = null;
				  }
				  
				  if(inStream != null)
				  {
					  inStream.close();
					  inStream = null;
				  }
				  
				  if(builder != null)
				  {
					  builder = null;
				  }
				  
				  if(entity != null)
				  {
					  entity.consumeContent();
					  entity = null;
				  }
				  
				  if(httpResponse != null)
				  {
					  httpResponse = null;
				  }

				  if(httpClient != null)
				  {
					  // Shutting down the connection manager releases the connection this one-off
					  // client opened.
					  httpClient.getConnectionManager().shutdown();
					  httpClient = null;
				  }
				  
				  if(httpGet != null)
				  {
					  httpGet = null;
				  }
				  if(httpParameters != null) httpParameters = null;
			  }
			  catch (IOException e1) 
			  {
				  e1.printStackTrace();
			  }
		  }
		  
		  return result;
	  }
	  
	  @Override
	  protected void onCancelled()
	  {
		  // After a cancellation, AsyncTask calls this method instead of onPostExecute, so the
		  // caller gets only this notice.
		  super.onCancelled();
		  req.notifyCallerOnRequestCancelled();
	  }
	  @Override
	  protected void onPostExecute(String result) 
	  {
		  if(req != null)
		  {
			  // A recorded error takes priority, and the body, which may be empty, is passed on
			  // only when nothing failed.
			  if(this.error != null)
			  {
				  req.notifyCallerOnConnectionFailure(this.error, this.errorMessage);
			  }
			  else
			  {
				  req.notifyCallerOnPostExecute(result);
			  }
		  }
	  }
}
