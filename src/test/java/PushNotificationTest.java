/*
 * Checks the extension's jobs one at a time under Robolectric. Each test starts Main and a
 * pushNotification whose native callbacks append to received. It then drives GCM broadcasts and
 * service runs through PushNotificationExample's helpers and asserts on the recorded calls,
 * started services, the posted notification or the wake lock. JUnit makes a new instance for each
 * test, so received starts empty every time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;

import com.NorreLin.PushNotification.MyIntentService;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.mycompany.taxactcapture.Main;
import com.mycompany.taxactcapture.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the extension, with the host's part played as PushNotificationExample plays it. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    private ActivityController<Main> main;
    private final List<String> received = new ArrayList<>();
    private pushNotification push;

    @Before
    public void startHost()
    {
        // The controller is kept so that a test can destroy Main later.
        main = Robolectric.buildActivity(Main.class).setup();
        push = PushNotificationExample.createPushNotification(received);
    }

    @Test
    public void startMakesMainTheLoaderActivity()
    {
        assertSame(main.get(), LoaderAPI.getActivity());
    }

    @Test
    public void pushNotificationStartStartsRegistration()
    {
        PushNotificationExample.installGcm();
        assertTrue(push.pushNotificationStart());
        Intent registration = shadowOf(PushNotificationExample.app()).getNextStartedService();
        // Registration goes explicitly to GCM's framework package, with a PendingIntent under app
        // and the literal sender YOUR_GCM_SENDER_ID, so changing the sender id changes this
        // assertion too.
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
        assertEquals("com.google.android.gsf", registration.getPackage());
        assertTrue(registration.getParcelableExtra("app") instanceof PendingIntent);
        assertEquals("YOUR_GCM_SENDER_ID", registration.getStringExtra("sender"));
    }

    @Test
    public void deviceWithoutGcmStartsNothing()
    {
        // Start still reports true when GCM is missing; the only sign is that no service was
        // started.
        assertTrue(push.pushNotificationStart());
        assertNull(shadowOf(PushNotificationExample.app()).getNextStartedService());
    }

    @Test
    public void registrationAndUnregistrationReachNativeSide()
    {
        // No pushNotificationStart is needed here, because delivering the broadcasts alone reaches
        // the native side: registration_id becomes registerDevice and unregistered becomes
        // unRegisterDevice, in that order.
        PushNotificationExample.gcm(PushNotificationExample.REGISTRATION, "registration_id", "device-1");
        PushNotificationExample.gcm(PushNotificationExample.REGISTRATION, "unregistered", "com.mycompany.taxactcapture");
        assertEquals(Arrays.asList("registerDevice(device-1)", "unRegisterDevice(com.mycompany.taxactcapture)"), received);
    }

    @Test
    public void registrationErrorsAreOnlyTraced()
    {
        // An error extra gives no native call for either error value, so received stays empty.
        PushNotificationExample.gcm(PushNotificationExample.REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
        PushNotificationExample.gcm(PushNotificationExample.REGISTRATION, "error", "AUTHENTICATION_FAILED");
        assertEquals(0, received.size());
    }

    @Test
    public void messageReachesNativeSideAndIsNotified()
    {
        PushNotificationExample.gcm(PushNotificationExample.RECEIVE, "message", "Hello");
        assertEquals(Arrays.asList("receivedMessage(Hello)"), received);
        Notification notification = PushNotificationExample.lastNotification();
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals("Sample App", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // Flags are tested as a bit mask because other bits may be set alongside FLAG_AUTO_CANCEL.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent wraps an intent whose component is Main, so tapping the notification
        // opens Main.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void withoutActivityTheServiceUsesTheReceiversContext()
    {
        // Destroying Main clears the loader's activity. The assertions then show that registration
        // and messages still reach the native side and that a notification is still posted without
        // it.
        main.destroy();
        assertNull(LoaderAPI.getActivity());
        PushNotificationExample.gcm(PushNotificationExample.REGISTRATION, "registration_id", "device-1");
        PushNotificationExample.gcm(PushNotificationExample.RECEIVE, "message", "Hello");
        assertEquals(Arrays.asList("registerDevice(device-1)", "receivedMessage(Hello)"), received);
        assertEquals("Hello", PushNotificationExample.lastNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void wakeLockIsHeldUntilEveryIntentIsHandled() throws Exception
    {
        Intent first = PushNotificationExample.broadcast(PushNotificationExample.RECEIVE, "message", "one");
        Intent second = PushNotificationExample.broadcast(PushNotificationExample.RECEIVE, "message", "two");
        // sWakeLock is private and static, so it is read by reflection after both broadcasts;
        // renaming that field breaks this test with NoSuchFieldException.
        Field field = MyIntentService.class.getDeclaredField("sWakeLock");
        field.setAccessible(true);
        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) field.get(null);
        PushNotificationExample.handle(first);
        // Two broadcasts queued two intents. The lock stays held after the first is handled and is
        // released only after the second.
        assertTrue(wakeLock.isHeld());
        PushNotificationExample.handle(second);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void destroyStopsBroadcastsReachingNativeSide()
    {
        // Destroy comes before any broadcast, and the registration that follows leaves received
        // empty.
        push.pushNotificationDestroy();
        PushNotificationExample.gcm(PushNotificationExample.REGISTRATION, "registration_id", "device-1");
        assertEquals(0, received.size());
    }
}
