// Stand-in for Firebase Crashlytics' KeyValueBuilder (firebase-crashlytics is not served): the receiver of `setCustomKeys { key(k, v) }`.
package com.google.firebase.crashlytics

class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {
    fun key(key: String, value: String) = crashlytics.setCustomKey(key, value)
}
