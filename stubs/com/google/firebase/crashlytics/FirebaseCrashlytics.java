// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (firebase-crashlytics is not served): keeps the keys and exceptions it is given, sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        synchronized (INSTANCE) {
            customKeys.put(key, value);
        }
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) return;
        synchronized (INSTANCE) {
            recordedExceptions.add(throwable);
        }
    }

    /** Stand-in only, for tests: the last value set under each key, in the order the keys came. */
    public static Map<String, String> customKeys() {
        synchronized (INSTANCE) {
            return new LinkedHashMap<>(INSTANCE.customKeys);
        }
    }

    /** Stand-in only, for tests: the exceptions recorded so far, oldest first. */
    public static List<Throwable> recordedExceptions() {
        synchronized (INSTANCE) {
            return new ArrayList<>(INSTANCE.recordedExceptions);
        }
    }

    /** Stand-in only, for tests: forgets every key and exception. */
    public static void clearRecorded() {
        synchronized (INSTANCE) {
            INSTANCE.customKeys.clear();
            INSTANCE.recordedExceptions.clear();
        }
    }
}
