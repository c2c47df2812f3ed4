/*
 * Drives the add-page dialog of PagesActivity against a local page-data server. The server holds
 * two pages: alpha, which is complete, and beta, which has no category. The first test checks the
 * started settings screen, the stored row and picture, the single FeedsReceiver alarm, the reset
 * preferences and the refusal of a duplicate. The second test checks the refusals for unknown
 * pages, incomplete pages and a missing network.
 */
package com.jalvilia.facebookfeeds;

import static com.jalvilia.facebookfeeds.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pagedata.PageDataServer;

/** Job 2, adding a page by its username. */
@RunWith(RobolectricTestRunner.class)
public class AddPageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	PageDataServer server;
	PagesActivity activity;

	@Before
	public void setUp() throws Exception {
		picture(folder.getRoot(), "alpha.png");
		// Both pages reuse alpha.png as their picture. Beta leaves out the category field.
		server = serve(folder.getRoot(), "{'pages': [{'id': '101', 'username': 'alpha', 'name': 'Alpha News',"
				+ " 'category': 'Media', 'picture': 'alpha.png'}, {'id': '102', 'username': 'beta', 'name': 'Beta', 'picture': 'alpha.png'}]}");
		activity = Robolectric.buildActivity(PagesActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the add dialog, types the username and presses OK. It then idles the main looper so
	 * that what OK posted runs; results from background work still need waitFor.
	 */
	private void addPage(String username) {
		activity.findViewById(R.id.addPage).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(username);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storesTheServedPageSetsItsFirstPollAndOpensItsSettings() throws Exception {
		addPage("alpha");
		// The page is fetched in the background, so the test polls until the settings screen has
		// been started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PagePrefsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("101", started.getStringExtra("fPageid"));
		assertEquals("Alpha News", started.getStringExtra("fPagename"));

		Cursor page = new DAOPages(app()).getPageData("101");
		assertEquals("alpha", page.getString(page.getColumnIndex("username")));
		assertEquals("Media", page.getString(page.getColumnIndex("category")));
		// The picture is saved under external storage in FacebookFeedsNotifier, named by page id,
		// and the row stores that path.
		File saved = new File(Environment.getExternalStorageDirectory(), "FacebookFeedsNotifier/101.jpg");
		assertTrue(saved.length() > 0);
		assertEquals(saved.getPath(), new File(page.getString(page.getColumnIndex("picture"))).getPath());

		// Exactly one alarm exists, due 30 * 60 * 1000 = 1 800 000 ms after the stored creation
		// time, and next_alarm holds the same value.
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(1, alarms().size());
		long created = page.getLong(page.getColumnIndex("time_created"));
		assertEquals(created + 30 * 60 * 1000, alarm.getTriggerAtMs());
		assertEquals(created + 30 * 60 * 1000, page.getLong(page.getColumnIndex("next_alarm")));
		Intent poll = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(FeedsReceiver.class.getName(), poll.getComponent().getClassName());
		assertEquals("101", poll.getStringExtra("fid"));
		// Adding a page also writes the shared settings: a 30-minute interval, with receiving not
		// stopped.
		assertEquals("30", PreferenceManager.getDefaultSharedPreferences(app()).getString("polling_interval", null));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("stop_receive_feeds", true));

		// A second add of the same username is refused at once, with no waitFor, and no second row
		// is stored.
		addPage("alpha");
		assertEquals("This page is already added", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new DAOPages(app()).getPagesCount().intValue());
	}

	@Test
	public void refusesAnUnknownPageAndWorksNotWithoutNetwork() throws Exception {
		addPage("nobody");
		waitFor(() -> "This page doesn't exist".equals(ShadowToast.getTextOfLatestToast()));
		// A served page that lacks a field is refused as well.
		addPage("beta");
		// A count of two toasts shows that the second refusal is a new toast with the same text.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("This page doesn't exist", ShadowToast.getTextOfLatestToast());

		// Once there is no active network the add is refused at once, and none of the three
		// attempts stored a row.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		addPage("alpha");
		assertEquals("Network is not available", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new DAOPages(app()).getPagesCount().intValue());
	}
}
