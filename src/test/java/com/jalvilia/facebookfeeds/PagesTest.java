/*
 * Covers PagesActivity and ManagePagesActivity over pages stored with storePage. The list test
 * checks each row, the new-feeds count, the extras passed to FeedsActivity and the relaunch on
 * return. The manage tests check that the count is hidden, that a tap copies the page's own
 * settings into the shared preferences before PagePrefsActivity opens, and the hand-off to the
 * pages list when nothing is stored.
 */
package com.jalvilia.facebookfeeds;

import static com.jalvilia.facebookfeeds.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1, the pages list, and job 9, manage pages. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void withNoPageTheLauncherOffersToAddOne() {
		// With no page stored, the screen offers the add button and has no list.
		PagesActivity activity = Robolectric.buildActivity(PagesActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.addPage));
		assertNull(activity.findViewById(R.id.list));
		assertEquals("Pages menu", activity.getTitle().toString());
	}

	@Test
	public void listsPagesWithTheirNewFeedsAndOpensOne() throws Exception {
		String pic = picture(folder.getRoot(), "1.jpg").getPath();
		DAOPages db = storePage("1", "Alpha", pic, 0);
		storePage("2", "Beta", pic, 0);
		// Page 1 gets three feeds with f2 viewed, so its count is 2. Page 2's only feed goes
		// through addOldToRecycle, so its count is 0.
		db.addFeed("f1", "1", "t", "c", "", "", "l");
		db.addFeed("f2", "1", "t", "c", "", "", "l");
		db.addFeed("f3", "1", "t", "c", "", "", "l");
		db.setViewed("f2");
		db.addFeed("f4", "2", "t", "c", "", "", "l");
		db.addOldToRecycle("2");

		ActivityController<PagesActivity> controller = Robolectric.buildActivity(PagesActivity.class).setup();
		PagesActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// getView is given no recycled row, so each call inflates a fresh one.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Alpha", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("Media", ((TextView) first.findViewById(R.id.category)).getText().toString());
		assertEquals("2", ((TextView) first.findViewById(R.id.newFeeds)).getText().toString());
		assertEquals("0", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.newFeeds)).getText().toString());

		// Tapping the second row, Beta, passes its id, name, category and picture path to the
		// feeds screen.
		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra("fPageid"));
		assertEquals("Beta", started.getStringExtra("fPagename"));
		assertEquals("Media", started.getStringExtra("fPagecat"));
		assertEquals(pic, started.getStringExtra("fPageimg"));

		// Coming back relaunches the list so that it is built again.
		controller.pause().stop().restart();
		// The screen finishes and starts a new PagesActivity rather than refreshing itself in
		// place.
		assertTrue(activity.isFinishing());
		assertEquals(PagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void managePagesCopiesTheTappedPagesSettings() {
		storePage("1", "Alpha", "", 0);
		// Settings are stored for page 1 only, away from the defaults, so the copy made by the tap
		// can be seen.
		new DAOPagePrefs(app()).updatePagePrefs("1", "polling_interval", "60");
		new DAOPagePrefs(app()).updatePagePrefs("1", "stop_receive_feeds", "true");

		ManagePagesActivity activity = Robolectric.buildActivity(ManagePagesActivity.class).setup().get();
		assertEquals("Manage pages", activity.getTitle().toString());
		ListView list = activity.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.newFeeds).getVisibility());

		// The tap writes the page's stored 60 and true into the shared preferences before the
		// settings screen opens.
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PagePrefsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra("fPageid"));
		assertEquals("Alpha", started.getStringExtra("fPagename"));
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app()).getString("polling_interval", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("stop_receive_feeds", false));
	}

	@Test
	public void managePagesWithNoPageGivesWayToThePagesList() {
		// With no page stored, the manage screen finishes at once and starts the pages list.
		ManagePagesActivity activity = Robolectric.buildActivity(ManagePagesActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(PagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
