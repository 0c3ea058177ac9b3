/*
 * Stand-in for the remote-config SDK's client user lookup: the client user id is the account id
 * when there is one, else the distinct id.
 */
package cn.thinkingdata.remoteconfig.user;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ClientUserManager {

    private static ClientUserManager instance;

    public static synchronized ClientUserManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClientUserManager();
        }
        return instance;
    }

    public Future<String> getClientUserId(String appId, String accountId, String distinctId) {
        return CompletableFuture.completedFuture(TextUtils.isEmpty(accountId) ? distinctId : accountId);
    }
}
