// Stand-in for the host framework's application, written only from how the plug-in calls it.
package com.konylabs.android;

public class KonyApplication {
    private static final KonyLogger logger = new KonyLogger();

    public static KonyLogger getKonyLoggerInstance() {
        return logger;
    }
}
