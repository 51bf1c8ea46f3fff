package com.NorreLin.PushNotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.mycompany.taxactcapture.R;

/**
 * Handles GCM registration and message intents on a worker thread, then rebroadcasts the results
 * inside the package to pushNotification's receiver.
 */
public class MyIntentService extends IntentService
{
	public MyIntentService()
	{
		// IntentService uses this string only to name its worker thread.
		super(SENDER_ID);
	}

	// GCM sender ID
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Lock used by runIntentInService() and onHandleIntent() to ensure that
	// the service continues running while processing the Intent.
	private static final Object LOCK = MyIntentService.class;

	// Wake lock held while handling Intents in this service.
	private static PowerManager.WakeLock sWakeLock;

	// Context last passed to runIntentInService(), used when no activity is available
	private static Context myContext;

	/**
	 * Called from MyBroadcastReceiver.
	 *
	 * This method acquires the service's wake lock and starts
	 * this service with the given intent.
	 *
	 */
	static void runIntentInService(Context context, Intent intent)
	{
		synchronized (LOCK)
		{
			// Create a wake lock to ensure that the device remains on and
			// awake while we are processing the intent.
			if (sWakeLock == null)
			{
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}

		// Each acquire here is paired with the release in onHandleIntent's finally block. Wake
		// locks are reference counted by default, so the device stays awake until every queued
		// intent is handled.
		sWakeLock.acquire();

		// Redirect the intent to this service
		intent.setClassName(context, MyIntentService.class.getName());
		context.startService(intent);

		// Kept so the handlers can fall back to it when no activity is alive.
		myContext = context;
	}

	/**
	 * Handles GCM registration and message intents on the service's
	 * worker thread, then releases the wake lock.
	 */
	@Override
	public final void onHandleIntent(Intent intent)
	{
		try
		{
			String action = intent.getAction();

			// Other actions are ignored, but the finally block still releases the wake lock.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				handleRegistration(intent);
			}
			else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
			{
				handleMessage(intent);
			}
		}
		finally
		{
			synchronized (LOCK)
			{
				sWakeLock.release();
			}
		}
	}

	private void handleRegistration(Intent intent)
	{
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// Get the activity's context if it is alive...
		Context context = LoaderAPI.getActivity();

		// ... otherwise fall back to the context passed to runIntentInService().
		if (context == null)
		{
			context = myContext;
		}

		if (context != null)
		{
			// Each extra is checked on its own, so a single intent can send both broadcasts.
			if (registrationId != null)
			{
				LoaderAPI.trace("******************MyIntentService::registrationId: " + registrationId);

				String packageName = context.getPackageName();

				Intent resintent = new Intent(packageName + ".REGISTER_DEVICE");
				resintent.putExtra("regID", registrationId);

				broadcastToApp(context, resintent);
			}
			if (unregistered != null)
			{
				// Unregistration succeeded
				String packageName = context.getPackageName();

				Intent resintent = new Intent(packageName + ".UNREGISTER_DEVICE");
				// GCM's unregistration result carries no registration_id; its "unregistered" extra
				// names what was unregistered.
				resintent.putExtra("regID", unregistered);
				broadcastToApp(context, resintent);
			}
		}
		else
		{
			LoaderAPI.trace("******************MyIntentService::handleRegistration: NO CONTEXT!!");
		}

		// Errors are only traced. Nothing is broadcast, so native code never hears of a failed
		// registration.
		if (error != null)
		{
			// Registration failed
			if ("SERVICE_NOT_AVAILABLE".equals(error))
			{
				LoaderAPI.trace("******************SERVICE_NOT_AVAILABLE");
			}
			else
			{
				// Unknown error
				LoaderAPI.trace("******************MyIntentService::Received error: " + error);
			}
		}
	}

	private void handleMessage(Intent intent)
	{
		String message = intent.getStringExtra("message");

		// Get the activity's context if it is alive...
		Context context = LoaderAPI.getActivity();

		// ... otherwise fall back to the context passed to runIntentInService().
		if (context == null)
		{
			context = myContext;
		}

		if (context != null)
		{
			String packageName = context.getPackageName();

			Intent resintent = new Intent(packageName + ".DISPLAY_MESSAGE");
			resintent.putExtra("message", message);

			broadcastToApp(context, resintent);

			// The message is both broadcast to the running app and shown as a notification.
			generateNotification(context, message);
		}
		else
		{
			LoaderAPI.trace("******************MyIntentService::handleMessage: NO CONTEXT!!");
		}
	}

	private static void broadcastToApp(Context context, Intent intent)
	{
		String packageName = context.getPackageName();
		intent.setPackage(packageName);
		// The package restriction and the C2D_MESSAGE permission keep these broadcasts inside the
		// app. The permission must match pushNotification's receiver.
		context.sendBroadcast(intent, packageName + ".permission.C2D_MESSAGE");
	}

	private void generateNotification(Context context, String message)
	{
		long when = System.currentTimeMillis();

		// The following code will bring up the calling Activity (which is already running)
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// CLEAR_TOP with SINGLE_TOP brings the existing activity forward instead of stacking a new
		// instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// Get the Notification object
		String title = "Sample App";
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker(message).setWhen(when)
			.setContentTitle(title).setContentText(message).setContentIntent(contentIntent).build();
		// Removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Create the Notification Manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// NOTE: This will overwrite all previous notifications, only allowing the last one sent to be visible.
		// To avoid this, you can use a different ID.
		notificationManager.notify(0, notification);
	}
}
