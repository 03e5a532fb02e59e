// Stand-in for Firebase's older ktx `Firebase` entry object (its Crashlytics and Analytics are not served): the receiver of `Firebase.crashlytics` from crashlytics.ktx.
package com.google.firebase.ktx

object Firebase
