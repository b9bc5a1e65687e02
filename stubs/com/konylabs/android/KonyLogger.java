// Stand-in for the host framework's logger: levels 0, 1 and 2 go to android.util.Log as debug,
// info and warning.
package com.konylabs.android;

import android.util.Log;

public class KonyLogger {
    public void ь044C044C044C044Cь044Cь(int level, String tag, String message) {
        Log.println(Log.DEBUG + level, tag, String.valueOf(message));
    }
}
