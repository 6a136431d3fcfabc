/*
 * Stand-in for the Facebook SDK's CallbackManager: routes the activity results of the Facebook
 * screens (login, share) to the handler registered for their request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class CallbackManager {
    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Used by LoginManager and ShareDialog: handler gets (resultCode, data).
    public synchronized void register(int requestCode, BiConsumer<Integer, Intent> handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> h;
        synchronized (this) {
            h = handlers.get(requestCode);
        }
        if (h == null) return false;
        h.accept(resultCode, data);
        return true;
    }
}
