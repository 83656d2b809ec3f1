/*
 * Stand-in for the web site that the plug-in's requests go to, which can't be had here: a small
 * server on 127.0.0.1 that answers every request with what it received, in three lines.
 */
package com.eltevan.tech.legoid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SiteStandIn
{
	private final HttpServer server;

	/** Starts the site on a free port. */
	public SiteStandIn() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String body = exchange.getRequestMethod() + " " + exchange.getRequestURI() + ";\n"
				+ " cookie=" + exchange.getRequestHeaders().getFirst("Cookie") + ";\n"
				+ " form=" + form;
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
