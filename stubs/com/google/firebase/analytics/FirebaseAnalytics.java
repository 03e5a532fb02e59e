// Stand-in for Firebase Analytics' FirebaseAnalytics (firebase-analytics is not served): keeps the events it is given, sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (INSTANCE) {
            loggedEvents.add(Pair.create(name, params == null ? null : new Bundle(params)));
        }
    }

    /** Stand-in only, for tests: each event's name and a copy of its parameters, oldest first. */
    public static List<Pair<String, Bundle>> loggedEvents() {
        synchronized (INSTANCE) {
            return new ArrayList<>(INSTANCE.loggedEvents);
        }
    }

    /** Stand-in only, for tests: forgets every event. */
    public static void clearLogged() {
        synchronized (INSTANCE) {
            INSTANCE.loggedEvents.clear();
        }
    }
}
