/*
 * Exercises PagePrefsActivity for page 101, which is stored through General with a real picture
 * file, one alarm and two feeds. Each preference is clicked or changed, and the result is read
 * back from the page row, the feed counts and the scheduled alarms. The delete test also checks
 * that the settings screen and a feeds screen left behind both finish when they restart.
 */
package com.jalvilia.facebookfeeds;

import static com.jalvilia.facebookfeeds.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8, a page's settings. */
@RunWith(RobolectricTestRunner.class)
public class PagePrefsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File picture;
	DAOPages db;
	ActivityController<PagePrefsActivity> controller;
	PagePrefsActivity activity;

	@Before
	public void setUp() throws Exception {
		picture = picture(folder.getRoot(), "101.jpg");
		// addPage goes through General, so the page starts with a 30-minute interval and one
		// alarm.
		db = addPage("101", "Alpha", picture.getPath());
		db.addFeed("f1", "101", "1", "One", "", "", "l1");
		db.addFeed("f2", "101", "2", "Two", "", "", "l2");
		controller = Robolectric.buildActivity(PagePrefsActivity.class,
				new Intent(app(), PagePrefsActivity.class).putExtra("fPageid", "101").putExtra("fPagename", "Alpha")).setup();
		activity = controller.get();
	}

	/**
	 * Reads one column of page 101's stored row. Settings are stored as text, such as true or 15.
	 */
	private String stored(String column) {
		Cursor page = db.getPageData("101");
		return page.getString(page.getColumnIndex(column));
	}

	/** Clicks the preference and answers its dialog with OK or CANCEL. */
	private void confirm(String key, int button) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles the main looper so that the button's posted work runs before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stoppingCancelsTheAlarmAndResumingSetsItFromTheStoredInterval() {
		Preference interval = activity.findPreference("polling_interval");
		// The first click turns stopping on: the flag is stored as true, the alarm is cancelled
		// and the interval can no longer be edited.
		activity.findPreference("stop_receive_feeds").performClick(activity.getPreferenceScreen());
		assertEquals("true", stored("stop_receive_feeds"));
		assertTrue(alarms().isEmpty());
		assertFalse(interval.isEnabled());

		// Turning stopping off schedules the alarm from the stored 30 minutes. The time is read
		// inside the click, so the test bounds it by clock readings taken before and after, each
		// plus 1 800 000 ms.
		long before = System.currentTimeMillis();
		activity.findPreference("stop_receive_feeds").performClick(activity.getPreferenceScreen());
		assertEquals("false", stored("stop_receive_feeds"));
		assertTrue(interval.isEnabled());
		long at = alarms().get(0).getTriggerAtMs();
		assertTrue(at >= before + 30 * 60000 && at <= System.currentTimeMillis() + 30 * 60000);
		// next_alarm holds the exact trigger time as a decimal string.
		assertEquals(Long.toString(at), stored("next_alarm"));
	}

	@Test
	public void aNewIntervalReschedulesAndIsStoredAfterLeavingAndComingBack() {
		// Leaving and coming back first shows that the change listener still works after a
		// restart.
		controller.pause().stop().restart().start().resume();
		long before = System.currentTimeMillis();
		Preference interval = activity.findPreference("polling_interval");
		// Calls the listener directly, as the preference would for a chosen value. It returns
		// true, so the value is accepted.
		assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "15"));
		assertEquals("15", stored("polling_interval"));
		long at = alarms().get(0).getTriggerAtMs();
		// There is still only one alarm, so the new one replaced the old. It is due 15 * 60000 =
		// 900 000 ms after the change.
		assertEquals(1, alarms().size());
		assertTrue(at >= before + 15 * 60000 && at <= System.currentTimeMillis() + 15 * 60000);
		assertEquals(Long.toString(at), stored("next_alarm"));
	}

	@Test
	public void clearAllFeedsRecyclesThemOnlyAfterOk() {
		// Cancel keeps both feeds. After OK, the page's feed list is empty while getFeedsCount
		// still returns 2.
		confirm("clear_all_feeds", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, db.getAllFeeds("101").getCount());
		confirm("clear_all_feeds", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, db.getAllFeeds("101").getCount());
		assertEquals(2, db.getFeedsCount("101").intValue());
	}

	@Test
	public void deletePageRemovesEverythingOfItAfterOkAndItsScreensClose() {
		Intent feedsIntent = new Intent(app(), FeedsActivity.class).putExtra("fPageid", "101").putExtra("fPagename", "Alpha");
		// A feeds screen for the page, left in the stopped state, stands for one behind the
		// settings screen.
		ActivityController<FeedsActivity> feeds = Robolectric.buildActivity(FeedsActivity.class, feedsIntent).setup().pause().stop();
		controller.pause().stop().restart().start().resume();

		// Cancel keeps both the page and its alarm.
		confirm("delete_page", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(db.checkPage("101"));
		assertEquals(1, alarms().size());

		// OK removes the row, the counted feeds, the picture file and the alarm, and then starts
		// the manage pages screen.
		confirm("delete_page", AlertDialog.BUTTON_POSITIVE);
		assertFalse(db.checkPage("101"));
		assertEquals(0, db.getFeedsCount("101").intValue());
		assertFalse(picture.exists());
		assertTrue(alarms().isEmpty());
		assertEquals(ManagePagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// On restart, both the settings screen and the stopped feeds screen finish, because their
		// page is gone.
		controller.pause().stop().restart();
		assertTrue(activity.isFinishing());
		feeds.restart();
		assertTrue(feeds.get().isFinishing());
	}
}
