/*
 * Receives media action strings and discards them without any effect.
 */
package com.example.purestatusapp.ui

import listeners.MediaActionListener

class NoOpStringReceiver : MediaActionListener {
    override fun onMediaAction(action: String) {
        // No operation
    }
}
