/*
 * Drives a full round trip of the push extension under Robolectric and prints each step. It starts
 * Main, builds a pushNotification that records its native callbacks, makes GCM appear installed
 * and starts registration. It then feeds GCM's REGISTRATION and RECEIVE broadcasts through the
 * receiver and MyIntentService. All helpers share the one Robolectric application. broadcast only
 * queues a service intent, which handle must then run, and each step idles the main looper before
 * its results are read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.NorreLin.PushNotification.MyIntentService;
import com.mycompany.taxactcapture.Main;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host around the extension: Android launches Main, the native side creates
 * pushNotification and implements its native methods, and GCM sends its broadcasts.
 * Run it with: mvn -B test -Dtest=PushNotificationExample [-Dregid=ID] [-Dmessages=ONE,TWO]
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationExample
{
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The native side: each native method records and prints what it receives. */
    static pushNotification createPushNotification(final List<String> received)
    {
        return new pushNotification()
        {
            // Each call is recorded as its name with the argument in parentheses, for example
            // registerDevice(device-1), so tests can compare the whole list of calls in order.
            @Override public void registerDevice(String token) { record(received, "registerDevice(" + token + ")"); }
            @Override public void unRegisterDevice(String token) { record(received, "unRegisterDevice(" + token + ")"); }
            @Override public void receivedMessage(String message) { record(received, "receivedMessage(" + message + ")"); }
        };
    }

    static void record(List<String> received, String call)
    {
        System.out.println("native " + call);
        received.add(call);
    }

    /** Makes the device one with GCM's framework package. */
    static void installGcm()
    {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // After this the package manager finds com.google.android.gsf, the package
        // GCMRegistrar.checkDevice looks up; without it pushNotificationStart starts no
        // registration service.
        shadowOf(app().getPackageManager()).installPackage(gsf);
    }

    /** Plays GCM: broadcasts to MyBroadcastReceiver and returns the service intent that it starts. */
    static Intent broadcast(String action, String extra, String value)
    {
        // No receiver permission is required. idle lets the broadcast be delivered before the
        // started-service queue is read, and that read gives null when the receiver started
        // nothing.
        app().sendOrderedBroadcast(new Intent(action).putExtra(extra, value), null);
        idle();
        return shadowOf(app()).getNextStartedService();
    }

    /** Runs a started intent in MyIntentService, which Robolectric records but does not run. */
    static void handle(Intent started)
    {
        Robolectric.buildService(MyIntentService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    static void gcm(String action, String extra, String value)
    {
        handle(broadcast(action, extra, value));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification lastNotification()
    {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // With nothing posted, size minus one is -1 and get throws, so call this only after a
        // message has been handled.
        return posted.get(posted.size() - 1);
    }

    @Test
    public void run()
    {
        Robolectric.buildActivity(Main.class).setup();
        pushNotification push = createPushNotification(new ArrayList<String>());
        // GCM must appear installed before start; otherwise getNextStartedService below returns
        // null and reading its action throws.
        installGcm();
        System.out.println("pushNotificationStart() = " + push.pushNotificationStart());
        Intent register = shadowOf(app()).getNextStartedService();
        System.out.println("service started: " + register.getAction() + " sender=" + register.getStringExtra("sender"));
        idle();

        // Registration and unregistration share the REGISTRATION action and differ only by extra
        // key; -Dregid=abc sends registration_id abc, so the native side prints
        // registerDevice(abc).
        gcm(REGISTRATION, "registration_id", System.getProperty("regid", "example-registration-id"));
        // Messages are split on commas, so a single message cannot contain one; -Dmessages= with
        // an empty value still sends one empty message.
        for (String message : System.getProperty("messages", "Hello from GCM,Second message").split(","))
        {
            gcm(RECEIVE, "message", message);
            Notification notification = lastNotification();
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        gcm(REGISTRATION, "unregistered", "com.mycompany.taxactcapture");
        push.pushNotificationDestroy();
    }
}
