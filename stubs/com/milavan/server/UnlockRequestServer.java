/*
 * Stand-in for the vendor's unlock-request server, which is not part of this project. It takes
 * the form that UnlockRequestThread posts (email, code, device) and, instead of mailing the
 * encoded code to the address, records and prints the mail it would send.
 * Start: java -cp target/classes com.milavan.server.UnlockRequestServer [port]
 */
package com.milavan.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class UnlockRequestServer {

	/** The mails it would have sent, as "to=..., code=..., device=...". */
	public final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();

	private final HttpServer server;

	public UnlockRequestServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/unlock", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			boolean complete = form.containsKey("email") && form.containsKey("code") && form.containsKey("device");
			exchange.sendResponseHeaders(complete ? 200 : 400, -1);
			exchange.close();
			if (complete) {
				String mail = "to=" + form.get("email") + ", code=" + form.get("code")
						+ ", device=" + form.get("device");
				System.out.println("unlock request: mail " + mail);
				mails.add(mail);
			}
		});
		server.start();
	}

	/** The address to give the app as the system property approtect.unlock.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/unlock";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UnlockRequestServer s = new UnlockRequestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8990);
		System.out.println("unlock-request server listening at " + s.url());
	}
}
