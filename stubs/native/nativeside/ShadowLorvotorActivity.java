// Stand-in for the app's native Qt code, the other side of LorvotorActivity's four native methods,
// which can't be had here: a Robolectric shadow (registered in robolectric.properties) that records
// each call in order, prints it, and answers getTranslation with the permission dialog's texts.
package nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import lorvotor.LorvotorActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(LorvotorActivity.class)
public class ShadowLorvotorActivity extends ShadowActivity {
    /** Each call received, as "name(arguments)"; the timer and UI threads call too. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void bluetoothDeviceFound(String deviceAddress, int RSSI, byte[] broadcastData) {
        record("bluetoothDeviceFound(" + deviceAddress + ", " + RSSI + ", " + Arrays.toString(broadcastData) + ")");
    }

    @Implementation
    protected static void bluetoothSearchEnded() {
        record("bluetoothSearchEnded()");
    }

    @Implementation
    protected static void nativeCameraCallback(String imagePath) {
        record("nativeCameraCallback(" + imagePath + ")");
    }

    @Implementation
    protected static String getTranslation(int key) {
        record("getTranslation(" + key + ")");
        return key == 1 ? "Permission needed" : key == 2 ? "Please allow this permission to go on." : "";
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("native side: " + call);
    }
}
