/*
 * Stand-in for the host's router: a path built with its parameters navigates to the analytics
 * SDK's provider, or to its track action.
 */
package cn.thinkingdata.core.router;

import cn.thinkingdata.core.router.provider.TDAnalyticsProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves only two routes: the provider path returns the shared TDAnalyticsProvider, and the
 * analytic path with action "track" passes appId, eventName and properties to track and returns
 * null. Anything else throws IllegalArgumentException.
 */
public class TRouter {

    private static final TRouter instance = new TRouter();

    public static TRouter getInstance() {
        return instance;
    }

    public Route build(String path) {
        return new Route(path);
    }

    public static class Route {
        private final String path;
        private String action;
        private final Map<String, Object> params = new HashMap<>();

        Route(String path) {
            this.path = path;
        }

        public Route withAction(String action) {
            this.action = action;
            return this;
        }

        public Route withString(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Route withInt(String key, int value) {
            params.put(key, value);
            return this;
        }

        public Route withObject(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public Object navigation() {
            if ("/thinkingdata/provider/analytic".equals(path)) {
                return TDAnalyticsProvider.getInstance();
            }
            if ("/thinkingdata/analytic".equals(path) && "track".equals(action)) {
                try {
                    TDAnalyticsProvider.getInstance().track((String) params.get("appId"),
                            (String) params.get("eventName"), (JSONObject) params.get("properties"));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            }
            throw new IllegalArgumentException("No route for " + path);
        }
    }
}
