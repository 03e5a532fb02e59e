/*
 * Tracks one slice through encoding and upload as mutable fields, all unset until the compress
 * screen fills them.
 */
package com.example.purestatusapp.model

import org.json.JSONObject

/**
 * One slice of the video on the compress screen: its span (ms), the FFmpeg session that encodes
 * it and its progress (0..100), the output file's name and the id the upload returned.
 */
class SliceModel {
    var startMs: Long? = null
    var endMs: Long? = null
    var sourcePath: String? = null
    var isSixtySeconds: Boolean = false
    var progress: Int = 0
    var sessionId: Long? = null
    var fileName: String? = null
    /**
     * While this is null, JSONObject.put drops the key, and toJson gives {}.
     */
    var uploadedId: String? = null

    /** The slice as createMedia sends it: its uploaded media id. */
    fun toJson(): String = JSONObject().put("id", uploadedId).toString()
}
