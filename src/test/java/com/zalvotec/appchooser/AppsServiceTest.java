/*
 * Tests App JSON parsing and AppsService loading over a fake Volley network. service() gives an
 * AppsService whose uncached queue sends each request to a lambda, so a test can count calls and
 * choose the answer or the error. load() starts loadApps and pumps the Robolectric main looper
 * until the expected callbacks arrive or 10 seconds pass. The tests cover field mapping, list
 * order, parse failures, reuse of a loaded list, and retry only on timeout.
 */
package com.zalvotec.appchooser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.NoCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppsServiceTest {
	/**
	 * A base64 icon text that App.parse turns into a non-null bitmap.
	 */
	static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	@Test public void parseReadsEveryKeyAndLeavesMissingOnesNull() throws JSONException {
		// Keys map to fields: icon to iconResource, package to packageName, class to className,
		// icon_base64 to iconBitmap, and intent_filters to intents, each with action, category and
		// mime_type.
		App app = App.parse(new JSONObject("{label:'Sea', icon:'sea', package:'p.sea', class:'p.sea.Main', icon_base64:'" + ICON + "',"
				+ "intent_filters:[{action:'a', category:'c', mime_type:'m'}, {}]}"));
		assertEquals("Sea", app.label);
		assertEquals("sea", app.iconResource);
		assertEquals("p.sea", app.packageName);
		assertEquals("p.sea.Main", app.className);
		assertNotNull(app.iconBitmap);
		assertEquals(2, app.intents.length);
		assertEquals("a", app.intents[0].action);
		assertEquals("c", app.intents[0].category);
		assertEquals("m", app.intents[0].mimeType);
		assertNull(app.intents[1].action);

		// Missing keys give null fields; a missing intent_filters gives null intents, not an empty
		// array.
		App bare = App.parse(new JSONObject("{package:'p.bare', icon_base64:'A'}"));
		assertEquals("p.bare", bare.packageName);
		assertNull(bare.label);
		assertNull(bare.intents);
		assertNull("a bad base64 icon leaves the bitmap null", bare.iconBitmap);
	}

	@Test public void parseAppListKeepsOrderAndFailsOnABadElement() throws JSONException {
		App[] apps = App.parseAppList(new JSONArray("[{package:'p.1'}, {package:'p.2'}]"));
		assertEquals("p.1", apps[0].packageName);
		assertEquals("p.2", apps[1].packageName);
		// An empty JSON array gives an empty array, not null.
		assertEquals(0, App.parseAppList(new JSONArray()).length);
		try {
			// A non-object element throws JSONException for the whole list instead of being
			// skipped.
			App.parseAppList(new JSONArray("[{package:'p.1'}, 5]"));
			fail("a non-object element must abort the list");
		} catch (JSONException expected) { }
		try {
			App.parse(new JSONObject("{intent_filters:'none'}"));
			fail("intent_filters must be a list");
		} catch (JSONException expected) { }
	}

	@Test public void aJsonAnswerFillsTheAppsOnceAndReportsSuccess() {
		final AtomicInteger calls = new AtomicInteger();
		// Each request is counted and answered with two apps, and only the first app has an icon.
		AppsService service = service(request -> {
			calls.incrementAndGet();
			return new NetworkResponse(("[{label:'Sea', package:'p.sea', icon_base64:'" + ICON + "'}, {label:'Sky', package:'p.sky'}]")
					.getBytes(StandardCharsets.UTF_8));
		});
		List<Boolean> results = load(service, 1);
		assertEquals(Boolean.TRUE, results.get(0));
		assertEquals(2, service.apps.size());
		assertEquals("p.sea", service.apps.get(0).packageName);
		assertNotNull(service.apps.get(0).iconBitmap);

		// a second load answers at once from what the first one left
		service.initApps(false, results::add);
		// This is read right after initApps with no looper pumping, so the answer from the kept
		// list must arrive on the calling thread.
		assertEquals(Boolean.TRUE, results.get(1));
		assertEquals(1, calls.get());
	}

	@Test public void onlyATimeoutIsRetriedAndOnlyOnce() {
		final AtomicInteger calls = new AtomicInteger();
		// Every call times out. Two calls mean one try plus one retry, after which the load
		// reports FALSE with apps left empty.
		AppsService timingOut = service(request -> { calls.incrementAndGet(); throw new TimeoutError(); });
		assertEquals(Boolean.FALSE, load(timingOut, 1).get(0));
		assertEquals(2, calls.get());
		assertTrue(timingOut.apps.isEmpty());

		// The counter is reset so the offline case counts only its own calls.
		calls.set(0);
		// A connection error is not retried, so exactly one call is made.
		AppsService offline = service(request -> { calls.incrementAndGet(); throw new NoConnectionError(); });
		assertEquals(Boolean.FALSE, load(offline, 1).get(0));
		assertEquals(1, calls.get());
	}

	/** An AppsService whose requests go to the given network instead of the internet. */
	static AppsService service(final Network network) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// NoCache makes every request reach the network, and start() launches Volley's dispatcher
		// threads.
		final RequestQueue queue = new RequestQueue(new NoCache(), network);
		queue.start();
		// The override routes the service's requests through the fake queue instead of its own.
		return new AppsService(activity, "wallpapers", false) {
			@Override public RequestQueue getRequestQueue() { return queue; }
		};
	}

	static List<Boolean> load(AppsService service, int count) {
		List<Boolean> results = new ArrayList<>();
		service.loadApps(0, false, results::add);
		long end = System.currentTimeMillis() + 10000;
		while (results.size() < count && System.currentTimeMillis() < end) {
			// Volley delivers responses through the main looper, so it must be idled here for
			// callbacks to run; the sleep gives the network threads time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// The check fails if the callbacks did not come within 10 seconds.
		assertEquals(count, results.size());
		return results;
	}
}
