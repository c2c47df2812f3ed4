/*
 * Starts ResetAlarmsService whenever a broadcast reaches this receiver; the received intent's
 * contents are not read.
 */
package com.jalvilia.facebookfeeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent resetAlarms = new Intent(context,ResetAlarmsService.class);
		context.startService(resetAlarms);
	}

}
