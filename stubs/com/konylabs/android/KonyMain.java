// Stand-in for the host framework's activity, written only from how the plug-in calls it.
package com.konylabs.android;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import com.konylabs.ffi.KonyActivityLifeCycleListener;
import java.util.ArrayList;
import java.util.List;

public class KonyMain extends FragmentActivity {
    private static final List<KonyActivityLifeCycleListener> listeners = new ArrayList<>();
    private static KonyMain actContext;

    public static Context getAppContext() {
        return ActivityThread.currentApplication();
    }

    public static KonyMain getActContext() {
        return actContext;
    }

    public static void addActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.add(listener);
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static CallbackHandler getCurrentThreadHandler() {
        return new CallbackHandler(Looper.myLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actContext = this;
        for (KonyActivityLifeCycleListener listener : listeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (KonyActivityLifeCycleListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
