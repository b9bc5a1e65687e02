// Stand-in for the host framework's activity listener: KonyMain calls it from its own callbacks.
package com.konylabs.ffi;

import android.content.Intent;
import android.os.Bundle;

public abstract class KonyActivityLifeCycleListener {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
