// Stand-in for the host framework's script handler: runs the callback in msg.obj with the
// bundle's values key0, key1, ... in order.
package com.konylabs.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.konylabs.vm.Function;
import java.util.ArrayList;
import java.util.List;

public class CallbackHandler extends Handler {
    CallbackHandler(Looper looper) {
        super(looper);
    }

    public void О041EО041E041EО041E041E(Message msg) {
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        List<Object> args = new ArrayList<>();
        for (int i = 0; data.containsKey("key" + i); i++) {
            args.add(data.get("key" + i));
        }
        ((Function) msg.obj).execute(args.toArray());
    }
}
