// Stand-in for Google Play services' Tasks OnFailureListener (play-services-tasks is not served).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
