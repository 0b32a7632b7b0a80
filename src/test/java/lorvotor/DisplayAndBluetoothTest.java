/*
 * Drives LorvotorActivity's static entry points for the screen and for Bluetooth LE scanning, and
 * checks the window state they leave and the order of native callbacks they make. Those callbacks
 * land in ShadowLorvotorActivity.calls, so each test compares the whole list with the exact
 * sequence it expects. Scanning is seen through the shadow default adapter: tests feed results by
 * calling its registered LeScanCallback directly, then check that no callback is left registered
 * once a search has ended. Location permission decides whether a scan starts at all, whether it is
 * granted, requested plainly, or preceded by a rationale dialog.
 */
package lorvotor;

import static nativeside.ShadowLorvotorActivity.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.WindowManager;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Jobs 5 to 8: display flags, brightness, the Bluetooth LE search and its location permission. */
@RunWith(RobolectricTestRunner.class)
public class DisplayAndBluetoothTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Only the rationale path asks for FINE, and it asks for it together with COARSE.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private LorvotorActivity activity;
    private ShadowBluetoothAdapter bluetooth;

    @Before
    public void startApp() {
        // calls is static and outlives each test, so it is emptied before the activity is built to
        // keep an earlier test's native calls out of the comparisons.
        calls.clear();
        activity = Robolectric.buildActivity(LorvotorActivity.class).setup().get();
        bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Bluetooth is on for every test; searchWithBluetoothOffEndsAtOnce turns it off again.
        bluetooth.setEnabled(true);
    }

    @Test
    public void keepDisplayOnSetsClearsOrLeavesTheFlag() {
        LorvotorActivity.keepDisplayOn("true");
        assertTrue(keepsScreenOn());
        // null leaves the flag as it was, so it is still set from the call above.
        LorvotorActivity.keepDisplayOn(null);
        assertTrue(keepsScreenOn());
        LorvotorActivity.keepDisplayOn("false");
        assertFalse(keepsScreenOn());
    }

    @Test
    public void changeScreenBrightnessTakesAPercentageFromTheNativeThread() throws Exception {
        Throwable[] thrown = new Throwable[1];
        // The call comes from a thread other than the main one, as the native side makes it; an
        // exception on that thread would otherwise be lost, so the handler stores it for
        // assertNull.
        Thread nativeThread = new Thread(() -> LorvotorActivity.changeScreenBrigthness("50"));
        nativeThread.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        nativeThread.start();
        nativeThread.join();
        // Runs any work posted to the main looper before the window is read; the string 50, taken
        // as a percentage, becomes 0.5.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void searchReportsEachAddressOnceAndEndsOnTimeout() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
        // Made before the search starts, so that nothing slow stands between the start and the results.
        BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        // A 1000 ms period, so the search ends by itself on a timer thread, and awaitCalls waits
        // for that.
        LorvotorActivity.startBlutoothSearch("vest", 1000);
        BluetoothAdapter.LeScanCallback scan = bluetooth.getSingleLeScanCallback();
        scan.onLeScan(first, -40, new byte[] {1});
        // The same address again, with another signal strength, is not reported; only the first
        // report, at -40, appears in calls.
        scan.onLeScan(first, -41, new byte[] {1});
        scan.onLeScan(second, -70, new byte[] {2, 3});
        awaitCalls(3);
        assertEquals(Arrays.asList("bluetoothDeviceFound(00:11:22:33:44:01, -40, [1])",
                "bluetoothDeviceFound(00:11:22:33:44:02, -70, [2, 3])", "bluetoothSearchEnded()"), calls);
        // Ending on the timeout also unregisters the scan callback.
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void stopEndsOnceAndASecondStartIsIgnored() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
        LorvotorActivity.startBlutoothSearch("vest", 60000);
        // A 60 s period keeps the timer from ending the search during the test, so only
        // stopBluetoothSearch ends it.
        bluetooth.getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:01"), -40, null);
        // A restart would forget the address and report it again.
        LorvotorActivity.startBlutoothSearch("vest", 60000);
        // getSingleLeScanCallback still finds exactly one registered callback, and the address
        // seen before is not reported again.
        bluetooth.getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:01"), -40, null);
        LorvotorActivity.stopBluetoothSearch();
        // The second stop adds nothing: bluetoothSearchEnded appears once in the expected list.
        LorvotorActivity.stopBluetoothSearch();
        assertEquals(Arrays.asList("bluetoothDeviceFound(00:11:22:33:44:01, -40, null)", "bluetoothSearchEnded()"), calls);
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void searchWithBluetoothOffEndsAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
        // With the adapter off, no scan is registered and the end is reported before
        // startBlutoothSearch returns, since nothing here waits.
        bluetooth.setEnabled(false);
        LorvotorActivity.startBlutoothSearch("vest", 60000);
        assertEquals(Arrays.asList("bluetoothSearchEnded()"), calls);
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void missingLocationIsRequestedAndTheSearchEnds() {
        // No location permission was granted, so the search asks for COARSE only and reports its
        // end at once, without waiting for the answer.
        LorvotorActivity.startBlutoothSearch("vest", 60000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {COARSE}, request.requestedPermissions);
        assertEquals(Arrays.asList("bluetoothSearchEnded()"), calls);
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void rationaleDialogAsksFirstAndAGrantRestartsTheScan() throws Exception {
        // With a rationale due, a dialog comes before any request; its title and message come from
        // getTranslation keys 1 and 2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        LorvotorActivity.startBlutoothSearch("vest", 60000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission needed", shadowOf(dialog).getTitle().toString());
        assertEquals("Please allow this permission to go on.", shadowOf(dialog).getMessage().toString());
        assertEquals(Arrays.asList("getTranslation(1)", "getTranslation(2)", "bluetoothSearchEnded()"), calls);
        // Pressing the positive button asks for both location permissions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {COARSE, FINE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE, FINE);
        // The granted result is delivered by hand, and this is what restarts the scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The restarted scan runs for the full scan period, so it is still on 200 ms later.
        Thread.sleep(200);
        // Still the three calls from before the click: the restarted scan has reported nothing and
        // has not ended.
        assertEquals(3, calls.size());
        assertFalse(bluetooth.getLeScanCallbacks().isEmpty());
        LorvotorActivity.stopBluetoothSearch();
        // Stopping the restarted scan adds its own end as the fourth call.
        assertEquals("bluetoothSearchEnded()", calls.get(3));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Waits for the timer thread, which ends a search on its own. */
    private static void awaitCalls(int count) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about 5 s, and returns quietly if the count is
        // never reached, so the assertion that follows shows what did arrive.
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
        }
    }
}
