/*
 * One shared instance, created when the class loads, holds the listener list and a Handler bound
 * to the main looper that results can be posted to; the ArrayList itself does no locking.
 */
package cn.thinkingdata.strategy.core.result;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 结果监听器注册表，调用方对注册表实例加锁后访问 listeners
 */
public final class ResultListenerRegistry {

    private static final ResultListenerRegistry instance = new ResultListenerRegistry();

    public final List<TDStrategyResultListener> listeners = new ArrayList<>();

    /**
     * 结果在主线程分发
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static ResultListenerRegistry getInstance() {
        return instance;
    }
}
