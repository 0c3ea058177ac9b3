/*
 * Stand-in for the host's plug-in interface: the host makes the class that a router map names
 * and calls it.
 */
package cn.thinkingdata.core.router.plugin;

public interface IPlugin {

    void onMethodCall(MethodCall call);
}
