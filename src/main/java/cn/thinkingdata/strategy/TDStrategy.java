/*
 * Static entry point for the SDK. Loading the class registers an analytics receiver and a
 * remote-config receiver with their observables. init validates its arguments, keeps the
 * application context and queues a StrategyInitTask on TaskExecutor, so setup runs off the
 * caller's thread. enableLog also goes through TaskExecutor, fetch asks TDRemoteConfig for the
 * "td_strategy" template, and the client-param methods forward to TDRemoteConfig. mContext and
 * isHasInit are shared with StrategyInitTask, which reads the context and sets the flag.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.strategy.core.result.ResultListenerRegistry;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.receiver.AnalyticsReceiver;
import cn.thinkingdata.strategy.receiver.RemoteConfigReceiver;
import cn.thinkingdata.strategy.task.TaskExecutor;

import org.json.JSONObject;

public class TDStrategy {
    public static Context mContext;
    /**
     * StrategyInitTask sets this to true once a run passes the stop check. While it is false, a
     * run also initializes SpUtils and reads the debug log property.
     */
    static boolean isHasInit = false;

    public enum TDStrategyMode{
        NORMAL,DEBUG
    }

    static {
            // Runs once per class load, so repeated init calls never register extra receivers.
            TDAnalyticsObservable.getInstance().registerObserver(new AnalyticsReceiver());
            TDRemoteConfigObservable.getInstance().addObserver(new RemoteConfigReceiver());
    }

    public static void init(Context context, String appId, String serverUrl) {
        init(context, new TDStrategySettings(appId, serverUrl));
    }

    /**
     * Returns silently when the context or settings is null, or when appId or serverUrl is empty.
     * Each valid call queues a new task, even for an appId that is already set up.
     */
    public static void init(Context context, TDStrategySettings settings) {
        if (context == null || settings == null || TextUtils.isEmpty(settings.appId)
                || TextUtils.isEmpty(settings.serverUrl)){
            return;
        }
        mContext = context.getApplicationContext();
        // The task gets the caller's context for TDRemoteConfig.init, while mContext holds the
        // application context used for SpUtils and user lookup.
        TaskExecutor.getInstance().execute(new StrategyInitTask(context, settings));
    }

    /**
     * Only the first listener ever registered is kept, and later calls are ignored. This relies on
     * other code that touches the registry locking the same instance.
     */
    public static void setTriggerListener(TDStrategyResultListener listener) {
        ResultListenerRegistry registry = ResultListenerRegistry.getInstance();
        synchronized (registry) {
            // 只保留第一个注册的监听器
            if (registry.listeners.size() == 0) {
                registry.listeners.add(listener);
            }
        }
    }

    /**
     * 开启日志打印
     */
    public static void enableLog(boolean enable) {
        TaskExecutor.getInstance().execute(new LogToggleTask(enable));
    }



    /**注入客户自定义参数**/
    @Deprecated
    public static void addClientParams(JSONObject jsonObject) {
        TDRemoteConfig.addClientParams(jsonObject);
    }

    /**移除自定义参数集合中的参数**/
    @Deprecated
    public static void removeClientParam(String key) {
        TDRemoteConfig.removeClientParam(key);
    }

    public static void fetch() {
        TDRemoteConfig.fetch("", "td_strategy");
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
