// Stand-in for the GCM client library's GCMRegistrar, which no registry here serves: the checks
// that pushNotification calls, written from its callers.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class GCMRegistrar
{
    private GCMRegistrar()
    {
    }

    /** Throws UnsupportedOperationException when the device lacks the GCM framework. */
    public static void checkDevice(Context context)
    {
        // Unlike the GCM library, which also throws UnsupportedOperationException when the API
        // level is below 8, this stub checks only for the framework package.
        try
        {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    /**
     * Throws IllegalStateException when the manifest lacks the C2D_MESSAGE permission or a
     * receiver in the package for GCM's REGISTRATION and RECEIVE intents.
     */
    public static void checkManifest(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try
        {
            pm.getPermissionInfo(permission, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] {"com.google.android.c2dm.intent.REGISTRATION", "com.google.android.c2dm.intent.RECEIVE"})
        {
            Intent intent = new Intent(action).setPackage(packageName);
            if (pm.queryBroadcastReceivers(intent, 0).isEmpty())
            {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /** The stand-in holds nothing for a context, so there is nothing to release. */
    public static void onDestroy(Context context)
    {
    }
}
