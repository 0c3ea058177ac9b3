/*
 * Stand-in for the host's call to a plug-in: a method name and named arguments.
 */
package cn.thinkingdata.core.router.plugin;

import java.util.Map;

public class MethodCall {

    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
