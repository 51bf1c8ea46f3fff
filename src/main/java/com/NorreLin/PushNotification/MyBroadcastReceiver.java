package com.NorreLin.PushNotification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderAPI;

/**
 * Entry point for GCM broadcasts. It hands every intent to MyIntentService, which keeps a wake
 * lock until the intent is handled.
 */
public class MyBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		LoaderAPI.trace("******************MyBroadcastReceiver::onReceive");

		// Hand the intent over to MyIntentService
		MyIntentService.runIntentInService(context, intent);

		// Indicate that broadcast has been handled
		setResult(Activity.RESULT_OK, null, null);
	}
}
