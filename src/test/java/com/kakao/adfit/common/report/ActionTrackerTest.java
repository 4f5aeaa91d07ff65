/*
 * Robolectric tests of ActionTracker counting actions per unit and name, of the upload SalLogger
 * makes when a period ends, and of recovery from damaged stored data. Uploads are read back from
 * the shared request queue, and FakeClock lets a test hit a period edge to the millisecond.
 */
package com.kakao.adfit.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kakao.adfit.ads.AdRequestQueues;
import com.kakao.adfit.common.network.Request;
import com.kakao.adfit.common.util.Clock;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActionTrackerTest {

	/**
	 * now starts at 1000000 so the period start sent in the upload has a known value.
	 */
	static class FakeClock extends Clock {
		long now = 1000000L;

		@Override
		public long now() {
			return now;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final FakeClock clock = new FakeClock();

	private List<Request<?>> queued() {
		return AdRequestQueues.getQueue(context).getRequests();
	}

	@Test
	public void countsEachActionPerUnitAcrossTrackers() {
		// Separate trackers add to the same counts, so counts outlive any one instance; no period
		// has ended, so nothing is queued.
		new ActionTracker(context, clock).recordAction("unit1", "click");
		new ActionTracker(context, clock).recordAction("unit1", "click");
		ActionTracker tracker = new ActionTracker(context, clock);
		tracker.recordAction("unit1", "view");
		tracker.recordAction("unit2", "click");
		assertEquals(2, tracker.getActionCount("unit1", "click"));
		assertEquals(1, tracker.getActionCount("unit1", "view"));
		assertEquals(1, tracker.getActionCount("unit2", "click"));
		assertEquals(0, tracker.getActionCount("unit2", "view"));
		assertEquals(0, queued().size());
	}

	@Test
	public void passedPeriodIsUploadedAndAFreshOneStarts() throws Exception {
		ActionTracker tracker = new ActionTracker(context, clock);
		tracker.recordAction("unit1", "click");
		tracker.recordAction("unit1", "click");
		// Start + PERIOD_MS - 1 is still inside the period: the third click counts and nothing is
		// sent. One more millisecond ends it, so the view is the first action of a new period.
		clock.now += ActionPolicy.PERIOD_MS - 1;
		tracker.recordAction("unit1", "click");
		assertEquals(0, queued().size());
		clock.now += 1;
		tracker.recordAction("unit1", "view");

		assertEquals(1, queued().size());
		SalLogger.SalRequest request = (SalLogger.SalRequest) queued().get(0);
		JSONObject body = new JSONObject(new String(request.getBodyBytes(), "UTF-8"));
		// The body carries all three clicks and the old start, 1000000; the tracker then holds
		// only the view.
		assertEquals(3, body.getJSONObject("counts").getJSONObject("unit1").getInt("click"));
		assertEquals(1000000L, body.getLong("start"));
		assertEquals(0, tracker.getActionCount("unit1", "click"));
		assertEquals(1, tracker.getActionCount("unit1", "view"));
		// A fresh ActionStore reads a policy still valid one period minus 1 ms after the new now.
		assertTrue(new ActionStore(context, clock).load().getPolicy().isValid(clock.now + ActionPolicy.PERIOD_MS - 1));
	}

	@Test
	public void damagedStoreIsReportedAndCleared() {
		// Non-JSON text where ActionStore keeps its data makes the first load fail.
		context.getSharedPreferences(ActionStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(ActionStore.KEY_DATA, "{not json").commit();
		ActionTracker tracker = new ActionTracker(context, clock);
		tracker.recordAction("unit1", "click");
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter"))
			reported |= item.throwable instanceof org.json.JSONException;
		assertTrue(reported);
		// The JSONException is logged under ErrorReporter and the click that met it is dropped;
		// the next one counts from a cleared store.
		assertEquals(0, tracker.getActionCount("unit1", "click"));
		tracker.recordAction("unit1", "click");
		assertEquals(1, tracker.getActionCount("unit1", "click"));
	}

	@Test
	public void salLoggerPostsJsonAndDropsBlankBodies() throws Exception {
		SalLogger logger = new SalLogger(context);
		logger.send("  ");
		// Only whitespace counts as blank, so "  " queues nothing.
		assertEquals(0, queued().size());
		logger.send("{\"a\":1}");
		assertEquals(1, queued().size());
		Request<?> request = queued().get(0);
		assertEquals(1, request.getMethod());
		assertEquals("application/json", request.getBodyContentType());
		assertEquals("{\"a\":1}", new String(request.getBodyBytes(), "UTF-8"));
		// The request keeps the body byte for byte, with a 2500 ms first timeout and zero retries
		// so far.
		assertEquals(2500, request.getRetryPolicy().getCurrentTimeout());
		assertEquals(0, request.getRetryPolicy().getCurrentRetryCount());
	}
}
