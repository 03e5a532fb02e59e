/*
 * Matches TextData whose id equals targetId; a null targetId matches nothing.
 */
package com.example.purestatusapp.ui

import app.editor.TextData

internal class TrackIdPredicate(private val targetId: Long?) : (TextData) -> Boolean {

    override fun invoke(textData: TextData): Boolean {
        val textId = textData.id
        return targetId != null && textId == targetId
    }
}
