/*
 * Tests ResourceUtil.loadDefault by pointing Java's HTTP proxy settings at a local AdConfigServer
 * that returns whatever JSON was last written to a temp file. Each test first writes its JSON
 * through load(), which waits for the worker threads the call starts. It then reads the
 * "ltDefault" SharedPreferences to see which keys the config produced. Setup and teardown run
 * around every test, so each test gets a fresh server, port and file.
 */
package com.dravanix.ads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdConfigServer;

@RunWith(RobolectricTestRunner.class)
public class LoadDefaultTest {
	private Context context;
	private SharedPreferences ltDefault;
	private Path config;
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ltDefault = context.getSharedPreferences("ltDefault", Context.MODE_PRIVATE);
		config = Files.createTempFile("adconfig", ".json");
		// Port 0 lets the OS choose a free port; the port it chose is read back from the server's
		// address on the next lines.
		server = AdConfigServer.start(0, config);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() throws Exception {
		// The proxy settings are JVM-wide, so they are cleared here to keep them out of later
		// tests in the same process.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		Files.delete(config);
	}

	private void load(String json) throws Exception {
		Files.write(config, json.getBytes(StandardCharsets.UTF_8));
		// The threads are recorded before the call, so only threads started during it are joined
		// below. Only threads with the default "Thread-" name are awaited, for at most 10 s each,
		// so the assertions read prefs after a background writer finishes.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		ResourceUtil.loadDefault(context);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(10000);
			}
		}
	}

	@Test
	public void configIsStoredInLtDefault() throws Exception {
		// The key is set before loading and must be gone afterwards, so the test expects a
		// successful load to replace the whole store rather than merge into it.
		ltDefault.edit().putString("stale", "old").commit();
		load("{\"initdata\":{\"admob\":\"true\",\"chartboost\":\"false\"},"
				+ "\"showdata\":{\"interstitial\":{\"admob\":50}},"
				+ "\"showbannerdata\":{\"inmobi\":\"30\"},"
				+ "\"platformIds\":{\"wall\":{\"admob\":\"wall-1\",\"playhaven\":\"tok;sec\","
				+ "\"chartboost\":\"cb-app，cb-sig\"},"
				+ "\"banner\":{\"admob\":\"banner-1\",\"inmobi\":\"im-1\"}}}");

		// Only initdata entries whose value is "true" are kept, each followed by a comma:
		// admob=true, chartboost=false gives "admob,". The key is spelled as it stands.
		assertEquals("admob,", ltDefault.getString("interstital_init_type", null));
		assertEquals("{\"admob\":50}", ltDefault.getString("interstitial", null));
		assertEquals("30", ltDefault.getString("inmobi", null));
		// Wall ids go to <network>_appid. Playhaven's "tok;sec" is split at ';' into token and
		// secret. Chartboost's value is split at the full-width comma '，' into appid and
		// signatures.
		assertEquals("wall-1", ltDefault.getString("admob_appid", null));
		assertEquals("tok", ltDefault.getString("playhaven_token", null));
		assertEquals("sec", ltDefault.getString("playhaven_secret", null));
		assertEquals("cb-app", ltDefault.getString("chartboost_appid", null));
		assertEquals("cb-sig", ltDefault.getString("chartboost_appsignatures", null));
		// Banner ids use different keys: admob goes to admob_id, while inmobi goes to
		// inmobi_appid.
		assertEquals("banner-1", ltDefault.getString("admob_id", null));
		assertEquals("im-1", ltDefault.getString("inmobi_appid", null));
		assertNull(ltDefault.getString("stale", null));
	}

	@Test
	public void idsWithoutSeparatorAreNotStored() throws Exception {
		// A playhaven id with no ';' stores neither half, and the admob id beside it is still
		// stored.
		load("{\"platformIds\":{\"wall\":{\"playhaven\":\"tok\",\"admob\":\"wall-1\"}}}");

		assertEquals("wall-1", ltDefault.getString("admob_appid", null));
		assertFalse(ltDefault.contains("playhaven_token"));
		assertFalse(ltDefault.contains("playhaven_secret"));
	}

	@Test
	public void malformedConfigKeepsTheStoredOne() throws Exception {
		ltDefault.edit().putString("admob_id", "banner-1").commit();
		// An answer that is not JSON must leave the earlier value in place.
		load("<html>busy</html>");

		assertEquals("banner-1", ltDefault.getString("admob_id", null));
	}
}
