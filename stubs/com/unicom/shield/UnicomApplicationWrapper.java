// Stand-in for the app-shielding wrapper, which no registry serves: a plain Application.
package com.unicom.shield;

import android.app.Application;

public class UnicomApplicationWrapper extends Application {
}
