/*
 * Runs one form POST off the UI thread and reports the outcome through the IAsyncCaller callbacks.
 * The constructor stores the caller, the target URL and the form fields. doInBackground builds a
 * client with the timeouts from LoginActivity, sends the WebView cookies for LEGO_DOMAIN_URL as a
 * header, posts the fields as UTF-8 form data and reads the body as text. Failures are recorded in
 * error and errorMessage rather than thrown, and onPostExecute uses them to choose the failure or
 * success callback; a cancelled task goes through onCancelled instead.
 */
package com.eltevan.tech.legoid;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts urlPostVars to requestUrl with the WebView's cookies for LoginActivity.LEGO_DOMAIN_URL,
 * and reports the outcome to req on the UI thread. The execute() arguments are ignored.
 */
public class LegoHTTPPostHandler extends AsyncTask<String, Boolean, String> {

    /**
     * Receives all three callbacks; when it is null the request still runs but nothing is
     * reported.
     */
    private IAsyncCaller req = null;
    /**
     * Stays null on success; the catch blocks set it on the background thread and onPostExecute
     * reads it on the UI thread.
     */
    private ConnectionErrors error;
    private String errorMessage;
    private String requestUrl = null;
    private List<NameValuePair> urlPostVars = null;
    private UrlEncodedFormEntity formdata;
    private HttpClient httpClient;
    private HttpParams httpParameters;
    private HttpResponse response;
    private StringBuilder builder;
    private HttpEntity entity;
    private ByteArrayOutputStream outstream;
    private BufferedReader reader;
    private HttpPost httpPost;
    private InputStream inStream;

    public LegoHTTPPostHandler(IAsyncCaller req, Context context, String requestUrl, List<NameValuePair> urlPostVars) {
        this.req = req;
        this.requestUrl = requestUrl;
        this.urlPostVars = urlPostVars;
        // Created here on the calling thread, before doInBackground reads cookies from
        // CookieManager.
        CookieSyncManager.createInstance(context);
    }

    @Override
    protected String doInBackground(String... urls) {
        // Returned as the empty string when the status is not 200, when there is no entity, or
        // when an exception is caught, so a non-200 reply reaches the success callback with empty
        // text.
        String output = "";

        httpParameters = new BasicHttpParams();
        // Both values are milliseconds; at 60000 a stalled connect or read fails after one minute
        // and lands in the matching timeout catch below.
        HttpConnectionParams.setConnectionTimeout(httpParameters, LoginActivity.TIME_OUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, LoginActivity.TIME_OUT_SOCKET);
        httpClient = new DefaultHttpClient(httpParameters);
        try {
            // Every exception caught here is an IOException subtype, so each timeout clause must
            // come before the plain IOException clause to keep its own error code.
            try {
                httpPost = new HttpPost(requestUrl);
                // Reuses the session the login page left in the WebView, so the POST is made as
                // the signed-in user.
                httpPost.addHeader("cookie", CookieManager.getInstance().getCookie(LoginActivity.LEGO_DOMAIN_URL));
                // Encodes the pairs as URL-encoded form data, so for example a field value "a b"
                // is sent as "a+b".
                formdata = new UrlEncodedFormEntity(urlPostVars, "UTF-8");
                httpPost.setEntity(formdata);
                // Execute HTTP POST Request
                response = httpClient.execute(httpPost);

                // Only a 200 reply has its body read; any other status leaves output empty and
                // error null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    entity = response.getEntity();

                    if (entity != null) {
                        inStream = entity.getContent();
                        builder = new StringBuilder();
                        // Decodes with the platform default charset through an 8192-character
                        // buffer.
                        reader = new BufferedReader(new InputStreamReader(inStream), 8192);

                        String line = null;
                        // readLine drops line terminators, so lines are joined with nothing
                        // between them: a body of "a\nb" yields "ab".
                        while ((line = reader.readLine()) != null) {
                            // Checked once per line so a cancelled task stops early; abort drops
                            // the connection, and the text read so far still becomes output.
                            if (isCancelled()) {
                                httpPost.abort();
                                break;
                            }
                            builder.append(line);
                        }
                        output = builder.toString();
                    }
                }
            } catch (MalformedURLException e) {
                error = ConnectionErrors.HttpConnectionTimeout;
                errorMessage = "requested url malformed!";
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                error = ConnectionErrors.SocketTimeout;
                errorMessage = e.getMessage();
            } catch (ConnectTimeoutException e) {
                error = ConnectionErrors.HttpConnectionTimeout;
                errorMessage = e.getMessage();
            } catch (IOException e) {
                error = ConnectionErrors.ResponseError;
                errorMessage = e.getMessage();
            }
        } finally {
            // Runs after success, failure or cancellation alike, closing the streams, draining the
            // entity, shutting down the client and clearing the fields so nothing holds the
            // connection once doInBackground returns; an IOException here is only logged and
            // changes neither output nor error.
            try {
                if (outstream != null) {
                    outstream.close();
                    outstream = null;
                }
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if (builder != null)
                    builder = null;
                if (entity != null) {
                    entity.consumeContent();//close the connection if still open
                    entity = null;
                }
                if (response != null)
                    response = null;
                if (httpClient != null) {
                    // The client is built per call, so shutting its connection manager releases
                    // the only connection it opened.
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }
                if (httpPost != null)
                    httpPost = null;
                if (httpParameters != null)
                    httpParameters = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Runs on the UI thread instead of onPostExecute once the task is cancelled, so a
        // cancelled request gets only this callback.
        if (req != null)
            req.notifyCallerOnRequestCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        if (req != null) {
            // A recorded error takes precedence, and any partial result is dropped.
            if (error != null)
                req.notifyCallerOnConnectionFailure(error, errorMessage);
            else
                req.notifyCallerOnPostExecute(result);
        }
    }
}
