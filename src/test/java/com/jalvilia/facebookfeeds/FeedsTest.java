/*
 * Tests FeedsActivity over stored feeds and over feeds fetched from a local server. The server
 * serves page 101 with two entries: p1, whose content holds an image and an external block that
 * wraps a second image, and p2, which is plain text. setUp stores page 101 with no feeds. The
 * tests walk the navigation buttons, check the empty screen, and check how Get Feeds splits p1
 * into its content, image and external columns before restarting the screen.
 */
package com.jalvilia.facebookfeeds;

import static com.jalvilia.facebookfeeds.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pagedata.PageDataServer;

/** Job 3, reading a page's feeds, and job 4, refreshing them. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	/**
	 * BASE/ is replaced by the server's address, either by serve or by the test itself, so the
	 * image resolves to the served photo.png, which is 40 x 30.
	 */
	static final String IMG = "<img src=\"BASE/photo.png\" />";
	/**
	 * The external column must equal this string exactly. Get Feeds therefore strips the image
	 * that setUp places inside the link.
	 */
	static final String EXTERNAL = "<a href=\"http://x.example/\" onmouseover=\"show()\">Read more</a>";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	PageDataServer server;
	DAOPages db;

	@Before
	public void setUp() throws Exception {
		picture(folder.getRoot(), "photo.png");
		// The post holds an image, then the external block with an image of its own inside it.
		String content = ("Hello <b>there</b>" + IMG + " " + EXTERNAL.replace("</a>", IMG + "</a>")).replace("\"", "\\'");
		// Double quotes in content became \' in Java. serve turns that into \" inside the JSON
		// string, so after parsing they are plain quotes again.
		server = serve(folder.getRoot(), "{'pages': [{'id': '101', 'username': 'alpha', 'name': 'Alpha News',"
				+ " 'category': 'Media', 'picture': 'photo.png', 'entries': ["
				+ "{'id': 'p1', 'title': 'One', 'content': '" + content + "', 'alternate': 'https://example.com/p1'},"
				+ "{'id': 'p2', 'title': 'Two', 'content': 'Second post', 'alternate': 'https://example.com/p2'}]}]}");
		// Page 101 is stored with no picture and a next alarm of 0. Each test adds its own feeds
		// on top.
		db = storePage("101", "Alpha News", "", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts the feeds screen with the id, name, category and an empty picture path in the extras,
	 * the same extras the pages list passes.
	 */
	private FeedsActivity open(String fid) {
		Intent intent = new Intent(app(), FeedsActivity.class).putExtra("fPageid", fid)
				.putExtra("fPagename", "Alpha News").putExtra("fPagecat", "Media").putExtra("fPageimg", "");
		return Robolectric.buildActivity(FeedsActivity.class, intent).setup().get();
	}

	private static String text(FeedsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsFeedsFromTheFirstUnviewedOneAndMovesThroughThem() throws Exception {
		// Three feeds are stored with f1 already viewed, so the screen opens on the first unviewed
		// one, f2, at position 2 of 3.
		db.addFeed("f1", "101", "1", "One", "", "", "https://example.com/f1");
		// Only f2 has an image pointing at the server and an external block, so both views show
		// for it.
		db.addFeed("f2", "101", "2", "Two", IMG.replace("BASE/", server.url()), EXTERNAL, "https://example.com/f2");
		db.addFeed("f3", "101", "3", "Three", "", "", "https://example.com/f3");
		db.setViewed("f1");

		FeedsActivity activity = open("101");
		assertEquals("Alpha News", activity.getTitle().toString());
		assertEquals("3", text(activity, R.id.total));
		assertEquals("2", text(activity, R.id.current));
		assertEquals("Two", text(activity, R.id.post));
		assertEquals("Read more", text(activity, R.id.external));
		TextView image = activity.findViewById(R.id.feedImage);
		// The image loads in the background. The wait ends once the span's drawable has taken the
		// picture's width of 40 pixels.
		waitFor(() -> ((Spanned) image.getText()).getSpans(0, image.length(), ImageSpan.class)[0]
				.getDrawable().getBounds().width() == 40);

		// Moving to f3, which has neither an image nor an external block, hides both views.
		activity.findViewById(R.id.next).performClick();
		assertEquals("3", text(activity, R.id.current));
		assertEquals(View.GONE, image.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.external).getVisibility());
		// Next at the last feed keeps the position at 3.
		activity.findViewById(R.id.next).performClick();
		assertEquals("3", text(activity, R.id.current));
		activity.findViewById(R.id.prev).performClick();
		assertEquals("Two", text(activity, R.id.post));
		// First jumps to position 1, and prev at the first feed stays there, still showing One.
		activity.findViewById(R.id.first).performClick();
		assertEquals("1", text(activity, R.id.current));
		activity.findViewById(R.id.prev).performClick();
		assertEquals("One", text(activity, R.id.post));
		activity.findViewById(R.id.last).performClick();
		assertEquals("3", text(activity, R.id.current));
		// The Facebook button opens the current feed's link with ACTION_VIEW.
		activity.findViewById(R.id.goFacebook).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/f3", view.getDataString());
		// Each feed shown along the way was marked viewed, so the page has no new feeds left.
		assertEquals(0, db.getPageNewFeedsCount("101").getCount());

		// With every feed viewed, the next visit starts at the last one.
		assertEquals("3", text(open("101"), R.id.current));
	}

	@Test
	public void aPageWithNoFeedsOffersToGetThem() {
		// setUp stored no feeds, so the screen shows the Get Feeds button instead of the post
		// layout.
		FeedsActivity activity = open("101");
		assertNotNull(activity.findViewById(R.id.getFeeds));
		assertNull(activity.findViewById(R.id.post));
	}

	@Test
	public void getFeedsStoresTheNewEntriesAndShowsThem() throws Exception {
		// p2 is already stored, so only p1 comes in as new. In the cursor, the first row is the
		// earlier p2 with last_added 0, followed by p1 with last_added 1.
		db.addFeed("p2", "101", "Two", "Second post", "", "", "https://example.com/p2");
		FeedsActivity activity = open("101");
		activity.findViewById(R.id.getFeeds).performClick();
		// Get Feeds works in the background and finishes the screen once the feeds are stored.
		waitFor(activity::isFinishing);

		Cursor feeds = db.getAllFeeds("101");
		assertEquals(2, feeds.getCount());
		assertEquals(0, feeds.getInt(feeds.getColumnIndex("last_added")));
		feeds.moveToNext();
		assertEquals("p1", feeds.getString(feeds.getColumnIndex("fid")));
		// The content keeps its markup but loses the image and the external block, leaving the
		// text and the space that stood between them.
		assertEquals("Hello <b>there</b> ", feeds.getString(feeds.getColumnIndex("content")));
		// The image column holds only the outer image, with its address already substituted.
		assertEquals(IMG.replace("BASE/", server.url()), feeds.getString(feeds.getColumnIndex("image")));
		assertEquals(EXTERNAL, feeds.getString(feeds.getColumnIndex("external")));
		assertEquals("https://example.com/p1", feeds.getString(feeds.getColumnIndex("link")));
		assertEquals(1, feeds.getInt(feeds.getColumnIndex("last_added")));

		// After finishing, the screen starts itself again. The rebuilt screen counts both feeds
		// and renders the HTML, so the tags are gone from the text.
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedsActivity.class.getName(), again.getComponent().getClassName());
		FeedsActivity shown = Robolectric.buildActivity(FeedsActivity.class, again).setup().get();
		assertEquals("2", text(shown, R.id.total));
		assertEquals("Hello there", text(shown, R.id.post).trim());

		// A page that the feed service doesn't know: a toast, and the screen stays.
		storePage("999", "Gone", "", 0);
		FeedsActivity gone = open("999");
		gone.findViewById(R.id.getFeeds).performClick();
		// The failure arrives as a toast once the background attempt ends.
		waitFor(() -> "Feeds could not be downloaded".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(gone.isFinishing());
	}
}
