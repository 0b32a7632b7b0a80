// Stand-in for Qt for Android's QtActivity binding, which no registry serves: a plain Activity.
// The real one loads the app's native Qt libraries; LorvotorActivity only needs the Activity it is.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
