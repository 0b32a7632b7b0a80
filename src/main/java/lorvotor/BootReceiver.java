/*
 * Opens LorvotorActivity in a new task for any broadcast delivered here, since onReceive never
 * checks the intent's action. setEnableReceiver flips the component's enabled state through the
 * PackageManager, so while the receiver is disabled no broadcast reaches onReceive and no activity
 * is started.
 */
package lorvotor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Starts LorvotorActivity when a broadcast arrives; setEnableReceiver turns this receiver component
 * on or off at runtime.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Lorvotor", "BOOT intent received");
        Intent activityIntent = new Intent(context, LorvotorActivity.class);
        // A receiver's context has no activity task of its own, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
    }

    public static void setEnableReceiver(Context context, boolean bEnable) {
        if(bEnable) {
            Log.i("Lorvotor","Enabling boot receiver");
        } else {
            Log.i("Lorvotor","Disabling boot receiver");
        }
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // The enabled state persists across restarts, and DONT_KILL_APP keeps the running process
        // alive while the component state changes.
        pm.setComponentEnabledSetting(
            receiver,
            bEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );

    }
}
