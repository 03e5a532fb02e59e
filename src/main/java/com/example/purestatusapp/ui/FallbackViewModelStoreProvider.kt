/*
 * Returns the activity's ViewModelStore on every call, wrapped as a no-argument function.
 */
package com.example.purestatusapp.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class FallbackViewModelStoreProvider(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
