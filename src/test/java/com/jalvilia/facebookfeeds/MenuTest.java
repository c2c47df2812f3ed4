/*
 * Checks the options menu each screen builds: which items PagesActivity, ManagePagesActivity,
 * FeedsActivity and PagePrefsActivity show, which screen each item starts, and that add_new_page
 * opens the add dialog. Menus are built into a RoboMenu by calling onCreateOptionsMenu directly,
 * and clicks go through the shadow activity.
 */
package com.jalvilia.facebookfeeds;

import static com.jalvilia.facebookfeeds.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10, the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Manage this page has a plain numeric id rather than a resource id: Menu.FIRST + 249, which
	 * is 1 + 249 = 250.
	 */
	static final int MANAGE_THIS_PAGE = Menu.FIRST + 249;

	/**
	 * Items that a screen leaves out of this menu come back null from findItem.
	 */
	private static Menu menuOf(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Clicks the item and returns the class name of the screen that it started. */
	private static String open(Activity activity, int item) {
		// Takes the started intent off the queue, so each call sees only the screen that its own
		// click started.
		shadowOf(activity).clickMenuItem(item);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachScreenHidesItsOwnItemAndManagePagesWhileNoPageIsStored() {
		// With no page stored, the pages screen drops its own item and manage pages but keeps add
		// new page.
		Menu pages = menuOf(Robolectric.buildActivity(PagesActivity.class).setup().get());
		assertNull(pages.findItem(R.id.pages_menu));
		assertNull(pages.findItem(R.id.manage_pages));
		assertNotNull(pages.findItem(R.id.add_new_page));

		// Once a page is stored, manage pages appears. The manage screen then drops its own item,
		// keeps the pages item and lacks manage this page.
		addPage("101", "Alpha", "");
		assertNotNull(menuOf(Robolectric.buildActivity(PagesActivity.class).setup().get()).findItem(R.id.manage_pages));
		Menu manage = menuOf(Robolectric.buildActivity(ManagePagesActivity.class).setup().get());
		assertNull(manage.findItem(R.id.manage_pages));
		assertNotNull(manage.findItem(R.id.pages_menu));
		assertNull(manage.findItem(MANAGE_THIS_PAGE));
	}

	@Test
	public void itemsOpenTheirScreensAndManageThisPageOpensThePagesSettings() {
		addPage("101", "Alpha", "");
		// The page's own interval is 60, which differs from the shared value, so the copy made on
		// opening its settings can be seen.
		new DAOPagePrefs(app()).updatePagePrefs("101", "polling_interval", "60");
		Intent intent = new Intent(app(), FeedsActivity.class).putExtra("fPageid", "101").putExtra("fPagename", "Alpha");
		FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, intent).setup().get();
		assertEquals("Manage this page", menuOf(feeds).findItem(MANAGE_THIS_PAGE).getTitle().toString());

		assertEquals(PagesActivity.class.getName(), open(feeds, R.id.pages_menu));
		assertEquals(ManagePagesActivity.class.getName(), open(feeds, R.id.manage_pages));
		assertEquals(PagePrefsActivity.class.getName(), open(feeds, MANAGE_THIS_PAGE));
		// Opening the page's settings from the menu copied its stored 60 into the shared
		// preferences.
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app()).getString("polling_interval", null));
		shadowOf(feeds).clickMenuItem(R.id.add_new_page);
		assertEquals("Add New Page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void theSettingsScreenHasEveryItem() {
		addPage("101", "Alpha", "");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// The shared values are set away from the page's own. On opening, PagePrefsActivity
		// replaces them with the stored 30 and false.
		prefs.edit().putString("polling_interval", "60").putBoolean("stop_receive_feeds", true).commit();
		PagePrefsActivity settings = Robolectric.buildActivity(PagePrefsActivity.class,
				new Intent(app(), PagePrefsActivity.class).putExtra("fPageid", "101")).setup().get();
		// Exactly three items: pages, manage pages and add new page.
		assertEquals(3, menuOf(settings).size());
		assertEquals(PagesActivity.class.getName(), open(settings, R.id.pages_menu));
		assertEquals(ManagePagesActivity.class.getName(), open(settings, R.id.manage_pages));
		shadowOf(settings).clickMenuItem(R.id.add_new_page);
		assertEquals("Add New Page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("30", prefs.getString("polling_interval", null));
		assertFalse(prefs.getBoolean("stop_receive_feeds", true));
	}
}
