package lorvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does, through Robolectric: the launcher's intent for the package opens
 * its activity, then the app starts its background service. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();
        System.out.println(launched.getSimpleName() + " from " + launch + ": "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));

        RemoMonitor.startLifeVestService(activity);
        Intent started = shadowOf(app).getNextStartedService();
        RemoMonitor service = Robolectric.buildService(RemoMonitor.class, started).create().startCommand(0, 1).get();
        System.out.println(service.getClass().getSimpleName() + " started from " + started);
    }
}
