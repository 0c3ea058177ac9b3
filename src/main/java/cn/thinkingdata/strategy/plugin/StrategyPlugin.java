/*
 * Handles router calls, and only "init" does anything: each TDSettings entry becomes a
 * TDStrategySettings with its app id, server URL and a mapped mode, then logging is set and
 * TDStrategy is initialized for that app.
 */
package cn.thinkingdata.strategy.plugin;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.TDStrategySettings;

import java.util.List;

public class StrategyPlugin implements IPlugin {

    @Override
    public void onMethodCall(MethodCall call) {
        // An exception from any entry ends the whole call with no output, so entries after the
        // failing one are not initialized.
        try {
            if (TextUtils.equals(call.method, "init")) {
                Context context = (Context) call.argument("context");
                List<TDSettings> list = (List<TDSettings>) call.argument("settings");
                // With no context or no settings list, init does nothing.
                if (context != null && list != null) {
                    for (TDSettings settings : list) {
                        TDStrategySettings sdkSettings = new TDStrategySettings(settings.appId, settings.serverUrl);
                        // DEBUG and DEBUG_ONLY both map to DEBUG; any other mode, null included,
                        // gives NORMAL.
                        if (settings.mode == TDSettings.TDMode.DEBUG || settings.mode == TDSettings.TDMode.DEBUG_ONLY) {
                            sdkSettings.mode = TDStrategy.TDStrategyMode.DEBUG;
                        } else {
                            sdkSettings.mode = TDStrategy.TDStrategyMode.NORMAL;
                        }
                        // Called once per entry, just before that entry's init.
                        TDStrategy.enableLog(settings.enableLog);
                        TDStrategy.init(context, sdkSettings);
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
