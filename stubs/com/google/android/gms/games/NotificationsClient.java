/*
 * Stand-in for Play Games' NotificationsClient: clears the player's pending notifications of the
 * given types (a bit mask).
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class NotificationsClient {

    private final GoogleSignInAccount account;

    NotificationsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> clear(int notificationTypes) {
        return GamesServer.call(account, p -> {
            p.notifications.removeIf(type -> (type & notificationTypes) != 0);
            return null;
        });
    }

    public Task<Void> clearAll() {
        return GamesServer.call(account, p -> {
            p.notifications.clear();
            return null;
        });
    }
}
