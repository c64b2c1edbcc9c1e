/*
 * Holds a conference's id, Jitsi host and room, creation time and linked verification, all read
 * from a JSON object.
 */
package com.ralvirix.android.http.repository

import com.ralvirix.android.utils.getObjectSafe
import com.ralvirix.android.utils.getStringOrDef
import org.json.JSONObject

data class MobIdConference(
    val conferenceId: String?,
    val jitsiHost: String?,
    val jitsiRoom: String?,
    val createdAt: String?,
    val verification: Verification?,
) {
    companion object {
        /**
         * Reads the keys conference_id, jitsi_host, jitsi_room and created_at, and passes the
         * nested verification object to Verification.parse.
         */
        fun parse(obj: JSONObject): MobIdConference = MobIdConference(
            obj.getStringOrDef("conference_id"),
            obj.getStringOrDef("jitsi_host"),
            obj.getStringOrDef("jitsi_room"),
            obj.getStringOrDef("created_at"),
            Verification.parse(obj.getObjectSafe("verification"))
        )
    }
}
