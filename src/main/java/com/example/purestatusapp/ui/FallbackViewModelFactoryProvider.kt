/*
 * Returns the activity's default ViewModelProvider.Factory each time it is invoked, so the lookup
 * happens lazily at the call.
 */
package com.example.purestatusapp.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class FallbackViewModelFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
