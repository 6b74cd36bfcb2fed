// Stand-in for the search engine's suggestion service, which can't be had here: a small HTTP
// server that answers GET /?q=TEXT with the OpenSearch suggestion answer ["TEXT", [...]], the
// words of a word list that start with TEXT (ignoring case), ten at most.
// Run: java stubs/SuggestServer.java [port] [word list]   (defaults: 8765 stubs/words.txt)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SuggestServer {
	public static void main(final String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		final List<String> words = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/words.txt"), StandardCharsets.UTF_8);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = "";
			final String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (final String pair : raw.split("&")) {
					if (pair.startsWith("q=")) query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
				}
			}
			final List<String> matches = new ArrayList<>();
			for (final String word : words) {
				if (matches.size() < 10 && query.length() > 0 && word.toLowerCase().startsWith(query.toLowerCase())) matches.add(quote(word));
			}
			final byte[] body = ("[" + quote(query) + ",[" + String.join(",", matches) + "]]").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/x-suggestions+json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("suggestions on http://127.0.0.1:" + port + "/?q=");
	}

	static String quote(final String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
