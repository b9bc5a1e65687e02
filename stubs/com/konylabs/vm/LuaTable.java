// Stand-in for the host framework's script table: its array part is the values at keys 1.0, 2.0, ...
package com.konylabs.vm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaTable implements Serializable {
    private final Map<Object, Object> map = new HashMap<>();

    public Object getTable(Object key) {
        return map.containsKey(key) ? map.get(key) : LuaNil.nil;
    }

    public void setTable(Object key, Object value) {
        map.put(key, value);
    }

    public List<Object> getList() {
        List<Object> list = new ArrayList<>();
        for (double i = 1; map.containsKey(i); i++) {
            list.add(map.get(i));
        }
        return list;
    }

    public int size() {
        return map.size();
    }
}
