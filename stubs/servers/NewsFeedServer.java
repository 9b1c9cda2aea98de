// Replacement for the news feed host (app.newsfeed.example, which can't be reached here): serves
// the files of stubs/servers/news (the feed and the page it links) under /news/ on 127.0.0.1.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NewsFeedServer {
	private final File _folder;
	private HttpServer _server;

	public NewsFeedServer(File folder) {
		_folder = folder;
	}

	public NewsFeedServer start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/news/", this::handle);
		_server.start();
		return this;
	}

	public void stop() {
		_server.stop(0);
	}

	/** What the "news.feed" setting points at. */
	public String feedUrl() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/news/feed_android.xml";
	}

	private void handle(HttpExchange exchange) throws IOException {
		File file = new File(_folder, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			// The feed's links name the address that serves it: ${base}.
			byte[] bytes = Files.readString(file.toPath()).replace("${base}", "http://127.0.0.1:" + _server.getAddress().getPort())
					.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "text/xml" : "text/html");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
