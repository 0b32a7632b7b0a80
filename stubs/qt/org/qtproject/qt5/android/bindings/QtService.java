// Stand-in for Qt for Android's QtService binding, which no registry serves: a plain started Service.
// The real one runs the app's native Qt code in the service; RemoMonitor only needs the Service it is.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
