package com.jalbedor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServerStub;
import stubs.AdServerStub.Request;

/**
 * The ad-server stand-in on 127.0.0.1:80, started once for all tests, with a
 * folder of answers that a test may give in place of stubs/answers.
 */
final class StandIn {

	/**
	 * Resolved against the working directory, so tests must run from the project root.
	 */
	static final Path ANSWERS = Paths.get("stubs/answers").toAbsolutePath().normalize();
	static final Path OVERRIDES;
	static final Path EXTERNAL_STORAGE;
	static final AdServerStub SERVER;

	static {
		try {
			OVERRIDES = Files.createTempDirectory("answers").toRealPath();
			EXTERNAL_STORAGE = Files.createTempDirectory("external").toRealPath();
			// Overrides come first, so a test's own answer wins over the stored one. A failed bind
			// fails the loading of this class.
			SERVER = new AdServerStub(OVERRIDES, ANSWERS).start(80);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** No requests, no answers of a test's own, and one external storage folder for all tests. */
	static void reset() throws IOException {
		SERVER.requests().clear();
		try (java.util.stream.Stream<Path> files = Files.walk(OVERRIDES)) {
			// Only files are deleted. Leftover empty folders do no harm, because the server looks
			// only for regular files.
			files.filter(Files::isRegularFile).forEach(file -> file.toFile().delete());
		}
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	static void answer(String path, String content) throws IOException {
		Path file = OVERRIDES.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	static String stored(String path) throws IOException {
		return new String(Files.readAllBytes(ANSWERS.resolve(path)), StandardCharsets.UTF_8);
	}

	static List<Request> requests(String urlPart) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : SERVER.requests()) {
			if (request.url.contains(urlPart)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Waits for at least count requests whose URL holds urlPart. */
	static List<Request> await(final String urlPart, final int count) {
		until(() -> requests(urlPart).size() >= count);
		return requests(urlPart);
	}

	/** Waits for a request whose URL holds urlPart and whose body holds each of bodyParts. */
	static Request awaitBody(final String urlPart, final String... bodyParts) {
		final Request[] found = new Request[1];
		until(() -> {
			for (Request request : requests(urlPart)) {
				boolean holdsAll = true;
				for (String bodyPart : bodyParts) {
					// A request counts only if it holds every part, and with no parts any request
					// counts.
					holdsAll &= request.body.contains(bodyPart);
				}
				if (holdsAll) {
					// When several requests match, the last one wins.
					found[0] = request;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void until(BooleanSupplier condition) {
		for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 10000; ) {
			// Idles the main looper on every round, so posted callbacks run before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// The failure message lists every recorded request, to show what did arrive.
		fail("timed out; requests: " + SERVER.requests());
	}

	/** Lets background work that should not happen have its chance first. */
	static void settle() throws InterruptedException {
		// The wait is a fixed 300 ms, so anything slower can still arrive after the checks that
		// follow.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
