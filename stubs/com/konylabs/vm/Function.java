// Stand-in for the host framework's script function, which the plug-in's callbacks run.
package com.konylabs.vm;

public interface Function {
    void execute(Object[] args);
}
