/*
 * Supplies view model CreationExtras when called with no arguments. It calls the optional supplied
 * function if one was given, and otherwise falls back to the activity.
 */
package com.example.purestatusapp.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val providedExtras: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // Prefer the supplied extras, otherwise use the activity's defaults
        providedExtras?.let { return it() }
        return activity.defaultViewModelCreationExtras
    }
}
