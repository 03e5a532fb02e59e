/*
 * A media action listener that ignores every action string it is given.
 */
package com.example.purestatusapp.ui

import listeners.MediaActionListener

class NoOpStringListener : MediaActionListener {
    override fun onMediaAction(action: String) {
        // No operation
    }
}
