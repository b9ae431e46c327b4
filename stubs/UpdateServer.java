/*
 * Stand-in for the app's update server, which can't be had here. A small HTTP server (the JDK's
 * com.sun.net.httpserver) that serves the files of one folder by the request's path. It answers
 * requests in proxy form ("GET http://www.update-server.example/download/config.xml") the same way,
 * so the app reaches it through the JVM's http.proxyHost/http.proxyPort pointed at this machine,
 * with UpdateManager's URL left as it is. It computes nothing about updates: config.xml and the
 * APK are files that a test or a user writes into the folder.
 *
 * Start by itself: java stubs/UpdateServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer
{
	/** Serves folder on 127.0.0.1:port (0 picks a free port; getAddress().getPort() tells it). */
	public static HttpServer start(int port, final File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// The path alone counts, whether the request line held it or a whole proxy-form URL.
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("UpdateServer: serving " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
	}
}
