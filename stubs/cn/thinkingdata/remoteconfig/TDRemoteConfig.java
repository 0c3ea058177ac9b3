/*
 * Stand-in for the remote-config SDK. init and fetch read the configuration document at the
 * settings' serverUrl (any URL Java opens: a file, or an http server on this machine), keep it per
 * app, and tell the observers that the template's config applied for the app's client user. The
 * document holds each template's data under its template code, and "system_config" for the
 * system config of the app. Client parameters are kept for the process.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TDRemoteConfig {

    private static final List<TDRemoteConfigSettings> settingsList = new CopyOnWriteArrayList<>();
    private static final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
    private static final Map<String, Object> clientParams = new ConcurrentHashMap<>();
    private static Context context;

    public static void init(Context context, TDRemoteConfigSettings settings) {
        TDRemoteConfig.context = context.getApplicationContext();
        for (TDRemoteConfigSettings kept : settingsList) {
            if (kept.appId.equals(settings.appId) && kept.templateCode.equals(settings.templateCode)) {
                settingsList.remove(kept);
            }
        }
        settingsList.add(settings);
        load(settings);
    }

    /**
     * Fetches the template again for the app, or for every app when appId is empty.
     */
    public static void fetch(String appId, String templateCode) {
        for (TDRemoteConfigSettings settings : new ArrayList<>(settingsList)) {
            if ((appId.isEmpty() || appId.equals(settings.appId)) && settings.templateCode.equals(templateCode)) {
                load(settings);
            }
        }
    }

    private static void load(TDRemoteConfigSettings settings) {
        try (InputStream in = new URL(settings.serverUrl).openStream()) {
            documents.put(settings.appId, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Unreachable or malformed: the data kept from the last fetch stays.
            return;
        }
        try {
            IAnalyticsProvider analytics = (IAnalyticsProvider) TRouter.getInstance().build("/thinkingdata/provider/analytic").navigation();
            String userId = ClientUserManager.getInstance(context).getClientUserId(settings.appId,
                    analytics.getLoginId(settings.appId), analytics.getDistinctId(settings.appId)).get();
            TDRemoteConfigObservable.getInstance().onConfigApplySuccess(settings.appId, settings.templateCode, userId);
        } catch (Exception ignored) {
        }
    }

    public static TDConfigValue getData(String appId, String templateCode) {
        JSONObject document = documents.get(appId);
        return new TDConfigValue(document == null ? null : document.opt(templateCode));
    }

    /**
     * The system config fetched for the app, or null before a fetch.
     */
    public static JSONObject getSystemConfig(String appId) {
        JSONObject document = documents.get(appId);
        return document == null ? null : document.optJSONObject("system_config");
    }

    public static void addClientParams(JSONObject params) {
        if (params == null) {
            return;
        }
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            clientParams.put(key, params.opt(key));
        }
    }

    public static void removeClientParam(String key) {
        clientParams.remove(key);
    }

    public static Object getClientParamValueForKey(String key) {
        return key == null ? null : clientParams.get(key);
    }
}
