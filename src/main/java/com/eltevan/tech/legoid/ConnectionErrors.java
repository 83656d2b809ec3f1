package com.eltevan.tech.legoid;

/**
 * Why a request failed, as handed to IAsyncCaller.notifyCallerOnConnectionFailure.
 */
public enum ConnectionErrors
{
	HttpConnectionTimeout,
	SocketTimeout,
	ResponseError
}
