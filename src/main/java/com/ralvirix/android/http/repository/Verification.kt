/*
 * Reads a verification from a reply object; a missing verification_id leaves that field null.
 */
package com.ralvirix.android.http.repository

import com.ralvirix.android.model.ConferenceStatus
import com.ralvirix.android.utils.getStringOrDef
import org.json.JSONObject

data class Verification(
    /**
     * Идентификатор текущей верификации.
     */
    val verificationId: String?,
    val status: ConferenceStatus?
) {
    companion object {
        fun parse(obj: JSONObject): Verification {
            // A missing status stays null, while a status string that matches no stage becomes
            // UNKNOWN through ConferenceStatus.parse.
            return Verification(
                verificationId = obj.getStringOrDef("verification_id"),
                status = obj.getStringOrDef("status")?.let { ConferenceStatus.parse(it) }
            )
        }
    }
}
