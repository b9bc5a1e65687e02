// Stand-in for the host framework's script error.
package com.konylabs.vm;

public class LuaError extends RuntimeException {
    public LuaError(int code, String name, String message) {
        super(name + ": " + message);
    }
}
