// Stand-in for the host framework's plug-in base class: the host calls execute for each script call.
package com.konylabs.libintf;

public abstract class JSLibrary {
    public abstract Object[] execute(String api, Object[] params);

    public abstract String getNameSpace();
}
