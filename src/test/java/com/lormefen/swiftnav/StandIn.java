/*
 * Gives tests one server process per JVM, serving a data folder that each test refills. Call reset
 * before put or read, because it empties the folder and starts the server only once. waitFor
 * stands in for the host's main thread by sleeping and then draining the Robolectric main looper
 * until the condition holds.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of the stand-in server: one server process per JVM, serving target/stand-in-data,
 * which each test fills with its own data; and the host's part of waiting for worker threads.
 */
public final class StandIn {
	public static final File DATA = new File("target/stand-in-data");

	private StandIn() {}

	/** Starts the server unless this JVM already did, and empties its data folder. */
	public static void reset() throws Exception {
		delete(DATA);
		DATA.mkdirs();
		// The flag is a system property, so later test classes in the same JVM reuse the server
		// that is already running.
		if (System.getProperty("standin.started") == null) {
			// stderr is merged into stdout, so a startup error becomes the first line that is
			// checked below.
			Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/server/StandInServer.java", DATA.getPath()).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Blocks until the first output line arrives; null means the process exited without
			// printing anything.
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			if (line == null || !line.startsWith("stand-in server serving")) {
				fail("stand-in server did not start: " + line);
			}
			System.setProperty("standin.started", "yes");
		}
	}

	public static void put(String path, String content) throws IOException {
		File file = new File(DATA, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, path).toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds, as the host does while workers reply. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
			// idle runs the tasks posted to the main looper, which is where worker results arrive;
			// without it, callbacks posted there would never run.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty folder; listFiles
	 * returns null for plain files, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
