// Stand-in for the host framework's utilities, written only from how the plug-in calls them.
package com.konylabs.api.util;

public class CommonUtil {
    public static Boolean getStrictBooleanValue(Object value) {
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
