/*
 * Returns the activity's default ViewModelProvider.Factory on every call, so the factory is
 * fetched only when a caller invokes it.
 */
package com.example.purestatusapp.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
