// Part of the backend replacement (see Backend.java): what tests may read of what the running
// replacement keeps, where the app itself never reads it back.
package com.dorvira.server;

public final class Inspect {
    private Inspect() {
    }

    /**
     * The outside service's token the app sent for the user (PUT /users/{id} with e.g.
     * user[twitter_key]), or null.
     */
    public static String serviceToken(long userId, String param) {
        Store store = Backend.start().store;
        synchronized (store) {
            return store.user(userId).serviceTokens.get(param);
        }
    }
}
