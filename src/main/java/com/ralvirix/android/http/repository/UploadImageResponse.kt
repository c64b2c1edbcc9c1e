/*
 * Holds the image id read from an upload reply; a null object or a missing id leaves id null.
 */
package com.ralvirix.android.http.repository

import com.ralvirix.android.utils.getStringOrDef
import org.json.JSONObject

data class UploadImageResponse(
    val id: String?
) {
    companion object {
        fun parse(obj: JSONObject?): UploadImageResponse {
            return UploadImageResponse(
                id = obj?.getStringOrDef("id")
            )
        }
    }
}
