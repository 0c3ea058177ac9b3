/*
 * Maps one route path to a descriptor string naming the strategy plugin class, with needCache=true
 * and type=1.
 */
package cn.thinkingdata.module.routes;

import java.util.HashMap;
import java.util.Map;

public class StrategyModuleRouter {
    public static Map<String, String> getRouterMap() {
        Map<String, String> routerMap = new HashMap<>();
        routerMap.put("/thingkingdata/plugin/strategy", "{name=cn.thinkingdata.strategy.plugin.StrategyPlugin, needCache=true, type=1}");
        return routerMap;
    }
}
