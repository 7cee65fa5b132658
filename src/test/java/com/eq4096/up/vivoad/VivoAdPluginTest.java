/*
 * Robolectric tests that drive the plug-in through the stubbed host and ad SDK. setUp resets the
 * static slot map, builds an Activity, sends UP.client messages into a list and fills
 * service.config. Each test creates the plug-in and runs the main looper so that the stub ads'
 * posted load results arrive. Requests then go through exec, and their replies are collected.
 * Slots are reached through VivoAdPlugin.ad, keyed by code.
 */
package com.eq4096.up.vivoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VivoAdPluginTest {
	/**
	 * The tests expect one slot per entry in "ad": "two" gets two slots although its counts are 2
	 * and 1, so there are three slots in all.
	 */
	static final String PARAMS = "{\"ad_config\":["
			+ "{\"code\":\"one\",\"adtype\":\"interstitial\",\"ad\":[{\"pos\":\"p1\"}]},"
			+ "{\"code\":\"two\",\"adtype\":\"interstitial\",\"ad\":[{\"pos\":\"a\",\"count\":2},{\"pos\":\"b\",\"count\":1}]}]}";

	/**
	 * Messages sent to UP.client instead of to a request's callback, such as the "ready" events
	 * from setup.
	 */
	final List<JSONObject> client = new ArrayList<>();
	final List<JSONObject> replies = new ArrayList<>();
	/**
	 * One Consumer shared by most requests; service_callback hands the message to any Consumer
	 * target.
	 */
	final Consumer<String> reply = msg -> replies.add(json(msg));
	Activity act;

	/**
	 * Wraps the checked JSONException so that json() can be called inside Consumer lambdas.
	 */
	static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		// The map is static, so slots from an earlier test would otherwise add to the sizes
		// asserted here.
		VivoAdPlugin.ad.clear();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		UP.act = act;
		UP.client = (Consumer<String>) msg -> client.add(json(msg));
		// The params are stored as a JSON string, not as a nested object; removing "c1" stops the
		// plug-in from loading.
		service.config = new JSONObject().put("vivoad_params", PARAMS).put("c1", 1);
	}

	/**
	 * The stub load() posts its result to the main looper, so no slot becomes ready until this
	 * runs.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	VivoAdPlugin ready() {
		VivoAdPlugin p = new VivoAdPlugin();
		idle();
		return p;
	}

	/**
	 * Idles after the request so that any work it posts to the main looper also runs.
	 */
	void exec(VivoAdPlugin p, String method, String code) {
		p.exec("{\"method\":\"" + method + "\",\"type\":\"interstitial\",\"code\":\"" + code + "\"}", reply);
		idle();
	}

	JSONObject last() {
		return replies.get(replies.size() - 1);
	}

	@Test
	public void setupLoadsEachCodeAndReportsReady() throws Exception {
		ready();
		assertEquals(2, VivoAdPlugin.ad.size());
		assertEquals(2, VivoAdPlugin.ad.get("two").size());
		// Three messages, one "ready" for each slot: one for "one" and two for "two".
		assertEquals(3, client.size());
		JSONObject m = client.get(0);
		assertEquals("get_ad", m.getString("method"));
		assertEquals("ready", m.getString("event"));
		assertEquals(0, m.getInt("ret"));
	}

	@Test
	public void setupWaitsForSignatureCheckAndActivity() throws Exception {
		service.config.remove("c1");
		VivoAdPlugin idle = ready();
		idle.onResume("", null);
		idle();
		assertTrue(VivoAdPlugin.ad.isEmpty());

		service.config.put("c1", 1);
		UP.act = null;
		VivoAdPlugin p = ready();
		assertTrue(VivoAdPlugin.ad.isEmpty());
		UP.act = act;
		p.onResume("", null);
		idle();
		assertEquals(2, VivoAdPlugin.ad.size());
		assertEquals(3, client.size());
	}

	@Test
	public void getInfoNamesThePlugin() throws Exception {
		JSONObject info = json(ready().getInfo());
		assertEquals("VIVOAD", info.getString("name"));
		assertEquals("interstitial", info.getJSONArray("supporttype").getString(0));
	}

	@Test
	public void hasAdAndGetAdReplyAtOnce() throws Exception {
		// There is no idle here, so the posted loads are still pending.
		VivoAdPlugin p = new VivoAdPlugin();
		// still loading: no slot is ready
		p.exec("{\"method\":\"has_ad\",\"type\":\"interstitial\",\"code\":\"one\"}", reply);
		assertEquals(-2, last().getInt("ret"));
		p.exec("{\"method\":\"get_ad\",\"type\":\"interstitial\",\"code\":\"one\"}", reply);
		assertEquals(-2, last().getInt("ret"));
		idle();
		exec(p, "has_ad", "none");
		assertEquals(-2, last().getInt("ret"));
		exec(p, "has_ad", "one");
		// Each request got exactly one reply, and each came back synchronously.
		assertEquals(4, replies.size());
		assertEquals(0, last().getInt("ret"));
	}

	@Test
	public void onlyAReadySlotIsPicked() throws Exception {
		VivoAdPlugin p = ready();
		ADInfo a = VivoAdPlugin.ad.get("two").get(0);
		ADInfo b = VivoAdPlugin.ad.get("two").get(1);
		exec(p, "has_ad", "two");
		((IAdListener) a.listen).onAdClosed();
		// With "a" closed and not ready, the next has_ad must bind its callback to "b".
		Consumer<String> second = msg -> replies.add(json(msg));
		p.exec("{\"method\":\"has_ad\",\"type\":\"interstitial\",\"code\":\"two\"}", second);
		assertEquals(0, last().getInt("ret"));
		assertSame(second, b.callback);
		assertNotSame(second, a.callback);
	}

	@Test
	public void getAdShowsTheSlotAndItsEventsReachTheRequest() throws Exception {
		VivoAdPlugin p = ready();
		ADInfo info = VivoAdPlugin.ad.get("one").get(0);
		exec(p, "get_ad", "one");
		// The slot's container is attached to the Activity's content view.
		assertSame(act.findViewById(android.R.id.content), info.container.getParent());
		assertEquals("show", last().getString("event"));
		assertEquals("get_ad", last().getString("method"));

		// The stub's showAd puts a single TextView in the dialog, so child 0 is the clickable ad.
		ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		dialog.getChildAt(0).performClick();
		assertEquals("click", last().getString("event"));
		assertTrue(!info.ready);
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertEquals("close", last().getString("event"));
		((IAdListener) info.listen).onAdFailed(new VivoAdError("test"));
		assertEquals("error", last().getString("event"));
		assertTrue(!info.ready);

		// each of the three events loads the slot again 10 seconds later
		Thread.sleep(10500);
		idle();
		assertTrue(info.ready);
		assertEquals("ready", last().getString("event"));
	}

	@Test
	public void badRequestRepliesMinusTwo() throws Exception {
		VivoAdPlugin p = ready();
		// The request has no "type", so it is rejected.
		p.exec("{\"method\":\"get_ad\",\"code\":\"one\"}", reply);
		assertEquals(-2, last().getInt("ret"));
		// An unsupported method still gets a reply, named pay_result.
		p.exec("{\"method\":\"pay\",\"code\":\"one\"}", reply);
		assertEquals("pay_result", last().getString("method"));
		assertEquals(-2, last().getInt("ret"));
	}

	@Test
	public void onDestroyHidesEverySlot() throws Exception {
		VivoAdPlugin p = ready();
		exec(p, "get_ad", "one");
		// Every container of "one" should end up GONE, whether or not its slot was shown.
		p.onDestroy("", null);
		for (ADInfo info : VivoAdPlugin.ad.get("one")) {
			assertEquals(View.GONE, info.container.getVisibility());
		}
	}
}
