package com.eltevan.tech.legoid;

/**
 * Receives the outcome of a LegoHTTPGetHandler or LegoHTTPPostHandler on the UI thread.
 */
public interface IAsyncCaller
{
	void notifyCallerOnPostExecute(String result);
	void notifyCallerOnConnectionFailure(ConnectionErrors error, String message);
	void notifyCallerOnRequestCancelled();
}
