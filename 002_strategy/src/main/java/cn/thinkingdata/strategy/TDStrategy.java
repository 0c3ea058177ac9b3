/*
 * Public entry point. It validates init arguments, stores the application context and queues an
 * InitTask on TaskExecutor; the other static calls register a single result listener, toggle
 * logging through a queued task, or pass through to TDRemoteConfig.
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

/**
 * 触发式数据上报核心类
 */
public class TDStrategy {

    public enum TDStrategyMode {
        // 正常状态
        NORMAL,
        // debug状态
        DEBUG,
    }

    // 是否初始化
    static boolean isHasInit = false;
    public static Context mContext;

    static {
        // 初始化时进行数据和远程配置监听注册
        TDAnalyticsObservable.getInstance().registerObserver(new AnalyticsReceiver());
        // Both receivers are registered once, when the class is first loaded, before any init call
        // runs.
        TDRemoteConfigObservable.getInstance().addObserver(new RemoteConfigReceiver());
    }

    public static void init(Context context, String appId, String serverUrl) {
        init(context, new TDStrategySettings(appId, serverUrl));
    }

    public static void init(Context context, TDStrategySettings settings) {
        // Invalid input returns silently: a null context or settings, or an empty appId or
        // serverUrl, queues no task.
        if (context == null) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (TextUtils.isEmpty(settings.appId) || TextUtils.isEmpty(settings.serverUrl)) {
            return;
        }

        // Stored before the task is queued because InitTask reads mContext; the task itself
        // receives the caller's context for remote config.
        mContext = context.getApplicationContext();

        // 交由任务执行器初始化
        TaskExecutor.getInstance().execute(new InitTask(context, settings));
    }

    /**
     * 设置触发监听接口,用户统一规则模版的监听回调
     */
    public static void setTriggerListener(TDStrategyResultListener listener) {
        ResultListenerRegistry listenerRegistry = ResultListenerRegistry.getInstance();
        synchronized (listenerRegistry) {
            // Only the first listener is kept; later calls are ignored while one is registered,
            // and the registry lock covers both the size check and the add.
            if(listenerRegistry.listeners.size() == 0) {
                //只能设置一个监听
                listenerRegistry.listeners.add(listener);
            }
        }
    }

    /**
     * 是否打开debug
     */
    public static void enableLog(boolean enableLog) {
        TaskExecutor.getInstance().execute(new LogSwitchTask(enableLog));
    }

    /**
     * 设置自定义User属性
     * @param params 属性Json
     */
    @Deprecated
    public static void addClientParams(JSONObject params) {
        TDRemoteConfig.addClientParams(params);
    }

    /**
     * 解除相应的属性绑定
     */
    @Deprecated
    public static void removeClientParam(String key) {
        TDRemoteConfig.removeClientParam(key);
    }

    // 手动远程配置拉取
    public static void fetch() {
        // Fetches the same "td_strategy" template that InitTask configures.
        TDRemoteConfig.fetch("","td_strategy");
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

}
