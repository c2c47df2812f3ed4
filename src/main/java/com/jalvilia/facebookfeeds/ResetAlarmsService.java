/*
 * Re-arms the per-page polling alarms from the next-alarm times stored in DAOPages. onStartCommand
 * must run first: it sets the context and opens the DAO before the base class hands the intent to
 * onHandleIntent on a worker thread, and onDestroy closes the DAO. For each active page a passed
 * time is moved forward past now, an RTC_WAKEUP alarm is set to broadcast to FeedsReceiver, and
 * the time is written back.
 */
package com.jalvilia.facebookfeeds;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class ResetAlarmsService extends IntentService 
{
	/**
	 * Column names read from the active-pages cursor.
	 */
	private static final String PA_NEXT_ALARM = "next_alarm";
	private static final String PA_POLLING_INTERVAL = "polling_interval";
	private static final String PA_FID = "fid";
	Context context;
	DAOPages dbPages;
	Long nextAlarm;
	Long interval;
	String fpageid;
	Cursor c;

	public ResetAlarmsService()
	{
		super("ResetAlarmsService");

	}
	
	@Override
	public void onDestroy()
	{
		dbPages.closeDatabase();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Cursor c = dbPages.getActivePages();
		if(c.getCount()>0)
		{
			Long curTime = System.currentTimeMillis();
			do
			{
				this.fpageid = c.getString(c.getColumnIndex(PA_FID));
				nextAlarm = c.getLong(c.getColumnIndex(PA_NEXT_ALARM));
				if(nextAlarm <= curTime)
				{
					// Advance the missed alarm by whole polling intervals until it lies in the future
					interval = (Long.parseLong(c.getString(c.getColumnIndex(PA_POLLING_INTERVAL))))*60L*1000L;
					while (nextAlarm < curTime)
					{
						nextAlarm = nextAlarm+interval;
					}
					Intent i = new Intent(context, FeedsReceiver.class);
					i.putExtra(PA_FID, fpageid);
					// The page id is used as the action so each page gets its own PendingIntent;
					// with the same request code 0, intents differing only in extras would match
					// and replace one another's alarm.
					i.setAction(fpageid);
					PendingIntent pPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
							i, 0);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pPendingIntent);
					dbPages.updateNextAlarm(fpageid, nextAlarm);
				}
				else
				{
					// A future alarm is set again at its stored time, unchanged.
					Intent i = new Intent(context, FeedsReceiver.class);
					i.putExtra(PA_FID, fpageid);
					i.setAction(fpageid);
					PendingIntent pPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
							i, 0);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pPendingIntent);
					dbPages.updateNextAlarm(fpageid, nextAlarm);
				}

			}while(c.moveToNext());
		}
		c.close();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		context = getApplicationContext();
		// The DAO is created once per service instance but opened on every start command.
		if (dbPages == null)
			dbPages = new DAOPages(context);
		dbPages.open();
		return super.onStartCommand(intent, flags, startId);
	}
}
