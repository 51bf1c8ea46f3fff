/*
 * Bridges GCM push registration into native code: the constructor registers a receiver for this
 * package's REGISTER_DEVICE, UNREGISTER_DEVICE and DISPLAY_MESSAGE broadcasts,
 * pushNotificationStart asks the registration service for an ID under MyIntentService.SENDER_ID,
 * and the receiver hands each broadcast's extra to the matching native method. The constructor
 * should run before pushNotificationStart so results broadcast back by MyIntentService are not
 * missed, and pushNotificationDestroy undoes its registration.
 */
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import com.NorreLin.PushNotification.MyIntentService;

public class pushNotification
{
    public pushNotification() {
        
        LoaderAPI.trace("******************pushNotification");
        
        // Make sure we get our Broadcast message
        IntentFilter intentFilter = new IntentFilter();
        
        String packageName = LoaderAPI.getActivity().getPackageName();
        
        intentFilter.addAction(packageName+".DISPLAY_MESSAGE");
        intentFilter.addAction(packageName+".UNREGISTER_DEVICE");
        intentFilter.addAction(packageName+".REGISTER_DEVICE");
        // The permission argument restricts delivery to senders holding
        // packageName.permission.C2D_MESSAGE, the same permission MyIntentService.broadcastToApp
        // sends with; the null handler makes onReceive run on the main thread.
        LoaderAPI.getActivity().registerReceiver(mHandleMessageReceiver, intentFilter, packageName + ".permission.C2D_MESSAGE", null);
    }
    
    public boolean pushNotificationStart() {
        
        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(LoaderActivity.m_Activity);
            
            // Make sure the manifest was properly set - comment out this line
            // while developing the app, then uncomment it when it's ready.
            GCMRegistrar.checkManifest(LoaderActivity.m_Activity);
            
            // Here we are using a BroadCastReceiver to receive incoming intents
            Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
            // The "app" extra carries a broadcast PendingIntent that identifies this package to
            // the registration service.
            registration.putExtra("app", PendingIntent.getBroadcast(LoaderActivity.m_Activity, 0, new Intent(), 0));
            registration.putExtra("sender", MyIntentService.SENDER_ID);
            LoaderAPI.getActivity().startService(registration);		
        } catch (UnsupportedOperationException e) {
            LoaderAPI.trace("UnsupportedOperationException: " + e.getMessage());
        } catch (IllegalStateException e) {
            LoaderAPI.trace("IllegalStateException: " + e.getMessage());
        }
        
        // Failures from checkDevice or checkManifest are only logged, so true is returned whether
        // or not registration was requested.
        return true;

    }
    
    public void pushNotificationDestroy() {
        // Unregisters the receiver added in the constructor; call this once per instance, since
        // unregistering a receiver that is not registered throws.
        LoaderAPI.getActivity().unregisterReceiver(mHandleMessageReceiver);
        GCMRegistrar.onDestroy(LoaderActivity.m_Activity);
    }
    
    public native void registerDevice(String Token);
    public native void unRegisterDevice(String Token);
    public native void receivedMessage(String message);
    
	/**
	 * Receiving push messages
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            
            // Order matters: "UNREGISTER_DEVICE" also contains "REGISTER_DEVICE", so the
            // unregister test must come before the register test or unregistrations would call
            // registerDevice.
            if ( action.contains("DISPLAY_MESSAGE") )
            {
                String msg = intent.getExtras().getString("message");
                LoaderAPI.trace("******************mHandleMessageReceiver::onReceive:" + msg);
                pushNotification.this.receivedMessage(msg);
                
            } else if ( action.contains("UNREGISTER_DEVICE") ) {
                
                String regID = intent.getExtras().getString("regID");
                pushNotification.this.unRegisterDevice(regID);
                
            } else if ( action.contains("REGISTER_DEVICE") ) {
                
                String regID = intent.getExtras().getString("regID");
                pushNotification.this.registerDevice(regID);
                
            }
            
		}
	};
}
