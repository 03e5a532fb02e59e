/*
 * Each invocation returns the activity's ViewModelStore, for callers that expect a no-argument
 * function producing one.
 */
package com.example.purestatusapp.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
