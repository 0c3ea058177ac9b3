/*
 * The named facts that rules are evaluated on: an event's properties keyed by column name. A null
 * value is stored like any other, and a name that is absent reads as null.
 */
package cn.thinkingdata.strategy.rules.api;

import java.util.HashMap;
import java.util.Map;

public class Facts {

    private final Map<String, Object> facts = new HashMap<>();

    public void put(String name, Object value) {
        facts.put(name, value);
    }

    public Object get(String name) {
        return facts.get(name);
    }

    public void remove(String name) {
        facts.remove(name);
    }
}
