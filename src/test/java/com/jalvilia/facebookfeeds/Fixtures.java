/*
 * Static helpers shared by the tests, all bound to the Robolectric application. They cover the
 * picture file, pages stored directly or through General, the local page-data server and the two
 * addresses that point at it, running a queued IntentService, the scheduled alarms, and polling
 * waits. serve rewrites graph_url and feeds_url in the default preferences, so it must run before
 * the code under test reads them.
 */
package com.jalvilia.facebookfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import pagedata.PageDataServer;

/** What the tests share: stored pages, the page-data stand-in, services and waits. */
class Fixtures {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A copy of the test picture in folder, 40 x 30 pixels. */
	static File picture(File folder, String name) throws Exception {
		File file = new File(folder, name);
		// The picture is a classpath resource and is copied over any file of the same name.
		try (InputStream in = Fixtures.class.getResourceAsStream("/page.png")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Stores a page as the add-page job does, receiving feeds every 30 minutes. */
	static DAOPages storePage(String fid, String name, String picture, long nextAlarm) {
		DAOPages db = new DAOPages(app());
		// The username is the lower-cased name, the category is always Media and the creation time
		// is now. Unlike addPage below, this sets no alarm and no preferences.
		db.addPage(name, name.toLowerCase(), "Media", fid, picture, System.currentTimeMillis(), nextAlarm);
		return db;
	}

	/** Stores a page and sets its first alarm as the add-page job does once the page is served. */
	static DAOPages addPage(String fid, String name, String picture) {
		General general = new General(app());
		general.fid = fid;
		general.name = name;
		general.username = name.toLowerCase();
		general.category = "Media";
		general.picName = picture;
		// Goes through the app's own General, so the row, the first alarm and the preferences all
		// come from the code under test.
		general.insertPageAndSetAlarmAndPrefs();
		return new DAOPages(app());
	}

	/**
	 * Starts the stand-in on folder/pages.json, written from json with single quotes as double
	 * ones and BASE/ as the stand-in's address, and points the app's two addresses at it.
	 */
	static PageDataServer serve(File folder, String json) throws Exception {
		File data = new File(folder, "pages.json");
		// The file is written only after the server exists, because its contents need
		// server.url().
		PageDataServer server = new PageDataServer(data, 0);
		Files.write(data.toPath(), json.replace('\'', '"').replace("BASE/", server.url()).getBytes("UTF-8"));
		// feeds_url ends in id= so that a page id can follow it directly. commit writes
		// synchronously, so the values are visible as soon as serve returns.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("graph_url", server.url())
				.putString("feeds_url", server.url() + "feeds/page.php?id=").commit();
		return server;
	}

	/** Runs an IntentService for intent as Android would, then what it posted to the main thread. */
	static void runService(Class<? extends IntentService> type, Intent intent) {
		// startCommand(0, 1) queues the intent on the service's own looper, which Robolectric does
		// not run by itself. The looper is read from the private field and idled, and then the
		// main looper runs what the service posted.
		IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Idles the main thread until done holds, as background work posts to it. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 tries, 20 ms apart, for about 10 seconds. The main looper is idled before each
		// sleep so that results posted from background threads are delivered.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final check after the loop lets a condition that became true during the last sleep
		// still pass.
		if (!done.call())
			throw new AssertionError("timed out");
	}
}
