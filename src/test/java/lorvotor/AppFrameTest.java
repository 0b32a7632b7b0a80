/*
 * Checks, under Robolectric, how the app starts: the launcher intent resolves to LorvotorActivity
 * and resumes it, a boot broadcast starts that activity in a new task,
 * BootReceiver.setEnableReceiver switches the receiver's enabled state, and RemoMonitor's static
 * helpers start and stop its service and open the activity. Each test reads what was started from
 * the shadow application's queues, which hand back each started intent once.
 */
package lorvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: launcher, boot, the receiver switch and the background service. */
@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensLorvotorActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LorvotorActivity.class.getName(), launch.getComponent().getClassName());
        LorvotorActivity activity = Robolectric.buildActivity(LorvotorActivity.class, launch).setup().get();
        // setup() runs create, start and resume, so a launch that threw or finished early would
        // not reach RESUMED.
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
    }

    @Test
    public void bootStartsLorvotorActivityInNewTask() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // receiver has run and queued its activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNewTaskFor(LorvotorActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setEnableReceiverSwitchesTheReceiver() {
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, BootReceiver.class);
        // Disabled is checked first, so the enabled check that follows proves the switch changed
        // the state instead of reading a default.
        BootReceiver.setEnableReceiver(app, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        BootReceiver.setEnableReceiver(app, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void serviceStartsStopsAndOpensTheGui() {
        RemoMonitor.startLifeVestService(app);
        assertEquals(RemoMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        RemoMonitor.stopLifeVestService(app);
        assertEquals(RemoMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        RemoMonitor.startMyGui(app);
        assertNewTaskFor(LorvotorActivity.class, shadowOf(app).getNextStartedActivity());
    }

    /**
     * The started intent must name the activity class and carry FLAG_ACTIVITY_NEW_TASK; the mask
     * lets any other flags be set too.
     */
    private static void assertNewTaskFor(Class<?> activity, Intent started) {
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
