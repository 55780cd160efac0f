/*
 * Chooses one server base from a fixed, ordered candidate list by probing each in turn, then
 * caches the first one that answers and builds the xray, index_logo and js.php URLs from it. The
 * URL getters read the cached field without locking and return null until resolveActiveBaseUrl has
 * succeeded. resolveActiveBaseUrl and invalidate are synchronized, so only one probe sequence runs
 * at a time, and a caller waiting on the lock receives the cached result. invalidate clears the
 * cache, so the next resolve probes again from the first candidate.
 */
package com.garvolia.sview.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Canonical server bases and active-base selection for xray / logo / js.php.
 * Probe order matches precedence: first base that successfully fetches and parses
 * {@code /index.php?type=index_logo} wins.
 */
public final class ServerEndpoint {

	private static final String TAG = "ServerEndpoint";

	/**
	 * The list order is the order of precedence, and wrapping it as unmodifiable keeps callers of
	 * getCandidateBaseUrls from changing it.
	 */
	@NonNull
	private static final List<String> CANDIDATE_BASE_URLS = Collections.unmodifiableList(Arrays.asList(
			"https://server.example:1980",
			"https://server1.example:1981",
			"https://server2.example:1982",
			"https://server3.example:1983",
			"https://server4.example:1984",
			"https://server5.example:1985"
	));

	private static final String PATH_INDEX_LOGO = "/index.php?type=index_logo";
	private static final String PATH_XRAY = "/index.php?type=xray";
	private static final String PATH_JS = "/js.php";

	/** Upper bound on the probe response size. */
	private static final int MAX_PROBE_BYTES = 512 * 1024;

	private static final int PROBE_CONNECT_TIMEOUT_MS = 5000;
	private static final int PROBE_READ_TIMEOUT_MS = 5000;

	/**
	 * The field is volatile so that the unsynchronized getters see a value published by
	 * resolveActiveBaseUrl or cleared by invalidate.
	 */
	@Nullable
	private static volatile String activeBaseUrl;

	private ServerEndpoint() {
	}

	@NonNull
	public static List<String> getCandidateBaseUrls() {
		return CANDIDATE_BASE_URLS;
	}

	@Nullable
	public static String getActiveBaseUrl() {
		return activeBaseUrl;
	}

	/**
	 * Run sequential probes if {@link #activeBaseUrl} is unset.
	 *
	 * @return selected base URL (no trailing slash), or {@code null} if none reachable
	 */
	@Nullable
	public static synchronized String resolveActiveBaseUrl() {
		// Once a base has been cached, it is returned without any network access until invalidate
		// clears it.
		if (activeBaseUrl != null) {
			return activeBaseUrl;
		}
		for (String candidate : CANDIDATE_BASE_URLS) {
			// Probing blocks on the network, and each failing candidate can wait out its connect
			// and read timeouts before the next one is tried.
			if (probeCandidate(candidate)) {
				activeBaseUrl = candidate;
				Log.i(TAG, "Active base URL selected: " + candidate);
				return activeBaseUrl;
			}
		}
		Log.e(TAG, "No candidate base URL is reachable");
		// The cache stays unset, so the next call probes every candidate again.
		return null;
	}

	/** Clears cached selection (e.g. before a forced re-probe). */
	public static synchronized void invalidate() {
		activeBaseUrl = null;
	}

	@Nullable
	public static String getXrayConfigUrl() {
		// The field is copied to a local variable so that the null check and the concatenation use
		// the same value even if invalidate runs in between.
		String base = activeBaseUrl;
		return base == null ? null : base + PATH_XRAY;
	}

	@Nullable
	public static String getIndexLogoUrl() {
		String base = activeBaseUrl;
		return base == null ? null : base + PATH_INDEX_LOGO;
	}

	@Nullable
	public static String getRemoteJsUrl() {
		String base = activeBaseUrl;
		return base == null ? null : base + PATH_JS;
	}

	/**
	 * Probe succeeds if HTTP 200 and body is a valid top-level JSON object or array
	 * (same family as index_logo / xray payloads).
	 */
	private static boolean probeCandidate(@NonNull String baseUrl) {
		String url = baseUrl + PATH_INDEX_LOGO;
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(PROBE_CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(PROBE_READ_TIMEOUT_MS);
			conn.setRequestMethod("GET");
			// Only redirects within the same protocol are followed; a redirect that switches
			// scheme returns its 3xx status and fails the check below.
			conn.setInstanceFollowRedirects(true);
			conn.connect();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Probe " + url + " returned HTTP " + code);
				return false;
			}

			in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int total = 0;
			int n;
			while ((n = in.read(chunk)) != -1) {
				// The byte count is checked before writing. With a limit of 524288, a body of
				// 524289 bytes fails on the read that crosses the limit, even though earlier
				// chunks were already buffered.
				total += n;
				if (total > MAX_PROBE_BYTES) {
					Log.w(TAG, "Probe " + url + " exceeded max size while reading");
					return false;
				}
				buffer.write(chunk, 0, n);
			}

			// Trimming makes a whitespace-only body count as empty.
			String body = buffer.toString(StandardCharsets.UTF_8.name()).trim();
			if (body.isEmpty()) {
				Log.w(TAG, "Probe " + url + " returned empty body");
				return false;
			}

			// Only the first JSON value is parsed, so a body that starts with a number or a quoted
			// string fails the object-or-array test.
			Object parsed = new JSONTokener(body).nextValue();
			boolean ok = (parsed instanceof JSONObject) || (parsed instanceof JSONArray);
			if (!ok) {
				Log.w(TAG, "Probe " + url + " body is not a JSON object/array");
				return false;
			}

			Log.i(TAG, "Probe " + url + " succeeded (" + total + " bytes)");
			return true;
		} catch (Exception e) {
			// This covers timeouts, connection and TLS errors, and JSON syntax errors, each of
			// which only skips this candidate.
			Log.w(TAG, "Probe " + url + " failed: " + e.getMessage());
			return false;
		} finally {
			// A failure while closing is ignored, so it cannot change the probe result already
			// returned.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ignored) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
