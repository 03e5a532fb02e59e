/*
 * Shared constants for telling status sources apart, plus the global list handed to the viewer.
 */
package app.status

import app.model.StatusItem

/**
 * The messengers whose statuses are listed and the list handed to the viewer.
 */
object StatusFolders {
    /** Document URIs of the granted folder tree carry this authority; plain file paths do not. */
    const val storageAuthority = "com.android.externalstorage.documents"

    // Stored as the current messenger; each equals its item's title in the whatsappChooser menu.
    const val whatsAppName = "WhatsApp"
    /**
     * StorageHelper keys its package map on these names; a stored name it doesn't know falls back
     * to whatsAppName's package.
     */
    const val businessAppName = "WA Business"
    const val gbAppName = "GB WhatsApp"

    /** The items the viewer pages through; set by the list screen that opens it. */
    var statusItems = ArrayList<StatusItem>()
}
