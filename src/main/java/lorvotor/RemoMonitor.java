/*
 * Gives other components static shortcuts for a Qt-backed service: starting and stopping it with
 * an explicit intent that names this class, and opening LorvotorActivity.
 */
package lorvotor;

import android.content.Context;
import android.content.Intent;

import org.qtproject.qt5.android.bindings.QtService;

/**
 * Qt-backed service with static helpers to start or stop it and to open LorvotorActivity.
 */
public class RemoMonitor extends QtService {

    public static void startLifeVestService(Context context) {
        Intent lifeVestServiceIntent = new Intent(context, RemoMonitor.class);
        lifeVestServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(lifeVestServiceIntent);
    }

    public static void stopLifeVestService(Context context) {
        context.stopService(new Intent(context, RemoMonitor.class));
    }

    public static void startMyGui(Context context) {
        Intent intent = new Intent(context, LorvotorActivity.class);
        // The given context may not be an activity, as with a service, so the new task flag is
        // required for the launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
