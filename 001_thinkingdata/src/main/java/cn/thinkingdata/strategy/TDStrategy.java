/*
 * Static entry point of the strategy SDK. Loading the class registers receivers for analytics and
 * remote config events. init validates its input, stores the application context and queues an
 * InitTask on the shared executor, so all loading happens off the calling thread. The remaining
 * methods register a result listener, toggle logging through the same executor, or pass through to
 * remote config using the strategy template.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.result.TriggerListenerRegistry;
import cn.thinkingdata.strategy.receiver.AnalyticsReceiver;
import cn.thinkingdata.strategy.receiver.RemoteConfigReceiver;
import cn.thinkingdata.strategy.task.TaskExecutor;

import org.json.JSONObject;

public class TDStrategy {

    public static Context mContext;
    /**
     * Set by InitTask after its first run that gets past the stop check; it gates one-time
     * preferences and log setup.
     */
    static boolean isHasInit = false;

    static {
        // Runs on first class use, before any init, so events can reach the receivers as soon as
        // the class is loaded.
        TDAnalyticsObservable.getInstance().registerObserver(new AnalyticsReceiver());
        TDRemoteConfigObservable.getInstance().addObserver(new RemoteConfigReceiver());
    }

    public static void init(Context context, String appId, String url) {
        init(context, new TDStrategySettings(appId, url));
    }

    public static void init(Context context, TDStrategySettings settings) {
        // Invalid input returns silently, with nothing queued and no error.
        if (context == null) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (TextUtils.isEmpty(settings.appId)) {
            return;
        }
        if (TextUtils.isEmpty(settings.serverUrl)) {
            return;
        }
        // Stored before the task is queued because InitTask reads mContext to open preferences and
        // the user manager.
        mContext = context.getApplicationContext();
        TaskExecutor.getInstance().execute(new InitTask(context, settings));
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器对象
     */
    public static void setTriggerListener(TDStrategyResultListener listener) {
        TriggerListenerRegistry registry = TriggerListenerRegistry.getInstance();
        synchronized (registry) {
            // only the first listener is kept
            if (registry.listeners.size() == 0) {
                registry.listeners.add(listener);
            }
        }
    }

    public static void enableLog(boolean enabled) {
        // Queued like init instead of applied immediately; LogToggleTask lets the system property
        // override it.
        TaskExecutor.getInstance().execute(new LogToggleTask(enabled));
    }

    /**
     * 添加实时配置客户端参数
     */
    @Deprecated
    public static void addClientParams(JSONObject properties) {
        TDRemoteConfig.addClientParams(properties);
    }

    /**
     * 移除实时配置客户端参数
     */
    @Deprecated
    public static void removeClientParam(String key) {
        TDRemoteConfig.removeClientParam(key);
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static void fetch() {
        // Requests the same "td_strategy" template that InitTask configures, with an empty first
        // argument.
        TDRemoteConfig.fetch("", "td_strategy");
    }

    public enum TDStrategyMode {
        NORMAL, DEBUG
    }

}
