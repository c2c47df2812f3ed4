/*
 * Robolectric tests that fire a page's poll alarm and run GetFeedsService against a local
 * PageDataServer. They check that new posts are stored, that posts older than a day are dropped,
 * and that one notification is posted per page with new posts. They also check that exactly one
 * next alarm is scheduled and its time is stored in the page's row, that the notification opens
 * FeedsDialogActivity over PagesActivity, and that a boot broadcast re-sets alarms. Each poll runs
 * alarm, then main looper, then service, in that order.
 */
package com.jalvilia.facebookfeeds;

import static com.jalvilia.facebookfeeds.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pagedata.PageDataServer;

/** Job 5, polling on the alarm, job 6, the notification's screen, and job 7, alarms after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	PageDataServer server;
	DAOPages db;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// The data is written with single quotes, which org.json reads leniently. Page 101 has two
		// entries, while page 102 has none, so polling 102 never finds anything new.
		server = serve(folder.getRoot(), "{'pages': [{'id': '101', 'username': 'alpha', 'name': 'Alpha News',"
				+ " 'category': 'Media', 'picture': 'alpha.png', 'entries': ["
				+ "{'id': 'p1', 'title': 'One', 'content': 'First post', 'alternate': 'https://example.com/p1'},"
				+ "{'id': 'p2', 'title': 'Two', 'content': 'Second post', 'alternate': 'https://example.com/p2'}]},"
				+ "{'id': '102', 'username': 'beta', 'name': 'Beta', 'category': 'Media', 'picture': 'alpha.png'}]}");
		// ShadowMediaPlayer needs media info registered for a data source before a player can take
		// it, so a notification that plays the default sound can run here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo());
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only page 101 is added here, so poll() takes the first scheduled alarm to be 101's.
		db = addPage("101", "Alpha News", picture(folder.getRoot(), "alpha.png").getPath());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Fires the page's alarm and runs the service that FeedsReceiver starts. */
	private void poll() {
		// Firing delivers the alarm's broadcast, and idling the main looper lets the receiver run
		// and start the service. Without the idle, getNextStartedService would have nothing to
		// return.
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		runService(GetFeedsService.class, shadowOf(app()).getNextStartedService());
	}

	private long storedNextAlarm(String fid) {
		Cursor page = db.getPageData(fid);
		// Reads next_alarm from the cursor as getPageData returns it.
		return page.getLong(page.getColumnIndex("next_alarm"));
	}

	@Test
	public void anAlarmStoresNewPostsNotifiesAndSetsTheNextPoll() {
		db.addFeed("old", "101", "Old", "Old post", "", "", "https://example.com/old");
		ContentValues dayAgo = new ContentValues();
		// 86,400,000 ms is 24 hours, and one more second puts the post just past a day old, which
		// the poll is then expected to delete.
		dayAgo.put("time_created", Long.toString(System.currentTimeMillis() - 86400000 - 1000));
		new DatabaseHandler(app()).getWritableDatabase().update("feeds", dayAgo, "fid = ?", new String[] { "old" });

		long before = System.currentTimeMillis();
		poll();
		assertTrue(db.checkFeed("p1") && db.checkFeed("p2"));
		assertFalse(db.checkFeed("old"));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Alpha News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 new feeds", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.sml_facebook_icon, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		ScheduledAlarm next = alarms().get(0);
		assertEquals(1, alarms().size());
		// The next poll must fall 30 minutes (1,800,000 ms) after some moment between the start
		// and end of the poll.
		assertTrue(next.getTriggerAtMs() >= before + 30 * 60000 && next.getTriggerAtMs() <= System.currentTimeMillis() + 30 * 60000);
		assertEquals(next.getTriggerAtMs(), storedNextAlarm("101"));

		// Nothing new: no notification, and the poll after this one is set all the same.
		notifications.cancelAll();
		// Zeroing the stored time makes the check at the end prove that this second poll wrote it
		// again.
		db.updateNextAlarm("101", 0L);
		poll();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		// Still 2 means p1 and p2 were not stored a second time.
		assertEquals(2, db.getFeedsCount("101").intValue());
		assertEquals(alarms().get(0).getTriggerAtMs(), storedNextAlarm("101"));
	}

	@Test
	public void oneServiceRunForTwoAlarmsNotifiesOnlyThePageWithNewPosts() {
		addPage("102", "Beta", "");
		for (ScheduledAlarm alarm : alarms())
			shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Started services come back in firing order, so the first intent belongs to page 101.
		Intent first = shadowOf(app()).getNextStartedService(), second = shadowOf(app()).getNextStartedService();
		assertEquals("101", first.getStringExtra("fid"));
		// Both alarms reach one service before the main thread runs what the first one posted.
		ServiceController<GetFeedsService> service = Robolectric.buildService(GetFeedsService.class, first).create().startCommand(0, 1);
		service.withIntent(second).startCommand(0, 2);
		// mServiceLooper is IntentService's private worker looper. Idling it runs both commands,
		// and the main looper then runs what they posted.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> all = shadowOf(notifications).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("Alpha News", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("2 new feeds", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The second saved intent is the dialog's, and it carries the page id as fPageid.
		assertEquals("101", shadowOf(all.get(0).contentIntent).getSavedIntents()[1].getStringExtra("fPageid"));
	}

	@Test
	public void theNotificationOpensTheNewFeedsOverThePagesList() {
		db.addFeed("seen", "101", "Seen", "Seen post", "", "", "https://example.com/seen");
		poll();
		Intent[] stack = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
		assertEquals(2, stack.length);
		assertEquals(PagesActivity.class.getName(), stack[0].getComponent().getClassName());

		FeedsDialogActivity dialog = Robolectric.buildActivity(FeedsDialogActivity.class, stack[1]).setup().get();
		TextView post = dialog.findViewById(R.id.post);
		TextView current = dialog.findViewById(R.id.current);
		assertEquals("Alpha News", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		// The total of 2 counts only p1 and p2, not the "seen" post. The newest post shows first,
		// so position 1 is "Second post".
		assertEquals("2", ((TextView) dialog.findViewById(R.id.total)).getText().toString());
		assertEquals("1", current.getText().toString());
		assertEquals("Second post", post.getText().toString());
		dialog.findViewById(R.id.next).performClick();
		assertEquals("2", current.getText().toString());
		assertEquals("First post", post.getText().toString());
		// Both shown feeds are viewed; the one added before the poll alone stays new.
		assertEquals(1, db.getPageNewFeedsCount("101").getCount());
		dialog.findViewById(R.id.first).performClick();
		assertEquals("1", current.getText().toString());
		dialog.findViewById(R.id.prev).performClick();
		assertEquals("Second post", post.getText().toString());
		dialog.findViewById(R.id.last).performClick();
		assertEquals("2", current.getText().toString());
		// At position 2 the shown post is p1, so its alternate link is what gets opened.
		dialog.findViewById(R.id.goFacebook).performClick();
		Intent view = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/p1", view.getDataString());
		dialog.findViewById(R.id.dismiss).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void afterARebootAlarmsAreSetAgainAndMissedOnesMovedOn() {
		long now = System.currentTimeMillis();
		// Page 101 is due an hour ahead, 102 was missed by 50 minutes, and 103 is due in a minute
		// but has receiving turned off, so only two alarms are expected.
		db.updateNextAlarm("101", now + 3600000);
		storePage("102", "Beta", "", now - 50 * 60000);
		storePage("103", "Gamma", "", now + 60000);
		new DAOPagePrefs(app()).updatePagePrefs("103", "stop_receive_feeds", "true");

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot broadcast is handled on the main looper, and its receiver starts
		// ResetAlarmsService, which is run here.
		runService(ResetAlarmsService.class, shadowOf(app()).getNextStartedService());

		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			String fid = shadowOf(alarm.operation).getSavedIntent().getStringExtra("fid");
			// Page 101 keeps its future time. Page 102's trigger of now + 10 minutes equals its
			// stored now - 50 minutes plus 60 minutes.
			assertEquals(fid.equals("101") ? now + 3600000 : now + 10 * 60000, alarm.getTriggerAtMs());
			assertEquals(alarm.getTriggerAtMs(), storedNextAlarm(fid));
		}
	}
}
