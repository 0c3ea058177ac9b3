/*
 * Stand-in for the remote-config SDK's observable: it keeps the observers and tells them of a
 * template's state.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that relays each status callback to every added observer in order of addition; null or
 * repeat observers are skipped, and copy-on-write allows adding during a broadcast.
 */
public class TDRemoteConfigObservable implements TDRemoteStatusObserver {

    private static final TDRemoteConfigObservable instance = new TDRemoteConfigObservable();

    private final List<TDRemoteStatusObserver> observers = new CopyOnWriteArrayList<>();

    public static TDRemoteConfigObservable getInstance() {
        return instance;
    }

    public void addObserver(TDRemoteStatusObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void onChangeAccountSuccess(String appId, String templateCode, String clientUserId) {
        for (TDRemoteStatusObserver observer : observers) {
            observer.onChangeAccountSuccess(appId, templateCode, clientUserId);
        }
    }

    @Override
    public void onConfigExpired(String appId, String templateCode, String clientUserId) {
        for (TDRemoteStatusObserver observer : observers) {
            observer.onConfigExpired(appId, templateCode, clientUserId);
        }
    }

    @Override
    public void onConfigApplySuccess(String appId, String templateCode, String clientUserId) {
        for (TDRemoteStatusObserver observer : observers) {
            observer.onConfigApplySuccess(appId, templateCode, clientUserId);
        }
    }
}
