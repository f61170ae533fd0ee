package com.quavidor.dl2000;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Runs stubs/server/VendorServer.java with its sample data for a test class and points the app at
 * it; get() is the owner's side of the server.
 */
public final class StandInServer {
	private static Process process;
	private static String url;

	private StandInServer() {
	}

	public static void start() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/server/VendorServer.java", String.valueOf(port), "stubs/server/data")
				.inheritIO().start();
		url = "http://localhost:" + port + "/";
		for (int i = 0; i < 300; i++) {
			try {
				get("appstart.php");
				Harness.serverUrl = url;
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the server stand-in did not start");
	}

	public static void stop() {
		process.destroy();
		Harness.serverUrl = "http://localhost:1/";
	}

	public static String url() {
		return url;
	}

	public static String get(String pathAndQuery) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + pathAndQuery).openConnection();
		conn.setReadTimeout(10_000);
		try (InputStream in = conn.getInputStream(); Scanner all = new Scanner(in, StandardCharsets.UTF_8.name())) {
			return all.useDelimiter("\\A").hasNext() ? all.next() : "";
		}
	}

	/** Queues a command for the user, as the owner's side does. */
	static void send(String action, String param, String param2) throws IOException {
		get("send.php?to=demo&sender=Mistress&sender_id=7&action=" + action + "&param=" + param + "&param2=" + param2);
	}
}
