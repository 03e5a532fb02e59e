// Stand-in for Firebase's `Firebase` entry object (its Crashlytics and Analytics are not served): the receiver of `Firebase.crashlytics`.
package com.google.firebase

object Firebase
