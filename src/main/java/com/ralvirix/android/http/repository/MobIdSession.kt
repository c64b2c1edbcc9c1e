/*
 * Turns a verification response's JSON object into a `MobIdSession`. Most scalar fields are read
 * through the `OrDef` helpers. The nested conference and score objects are handed to their own
 * parsers. Images are read as a list of strings. Several fields are read the same way for the
 * verification, status and polling responses.
 */
package com.ralvirix.android.http.repository

import com.ralvirix.android.model.ConferenceStatus
import com.ralvirix.android.utils.getBooleanOrDef
import com.ralvirix.android.utils.getObjectSafe
import com.ralvirix.android.utils.getStringOrDef
import com.ralvirix.android.utils.toStringList
import org.json.JSONObject

data class MobIdSession(
  val verificationId: String?,
  val status: ConferenceStatus?,
  val isActive: Boolean?,
  val score: Score?,
  val documentData: String?,
  val createdAt: String?,
  val updatedAt: String?,
  val images: List<Any>?,
  val conference: MobIdConference?,
  val token: String?,
) {

  companion object {
    fun parse(obj: JSONObject): MobIdSession {
      val verificationId = obj.getStringOrDef("verification_id")
      // The status string is mapped through `ConferenceStatus.parse` only when it is non-null;
      // otherwise status stays null.
      val status = obj.getStringOrDef("status")?.let { ConferenceStatus.parse(it) }
      val isActive = obj.getBooleanOrDef("is_active")
      val documentData = obj.getStringOrDef("document_data")
      val createdAt = obj.getStringOrDef("created_at")
      val updatedAt = obj.getStringOrDef("updated_at")

      val conference = MobIdConference.parse(obj.getObjectSafe("conference"))
      val score = Score.parse(obj.getObjectSafe("score"))
      // `JSONObject.getJSONArray` throws a `JSONException` when "images" is absent or not an
      // array, so unlike the fields above it is required.
      val images = obj.getJSONArray("images").toStringList()
      val token = obj.getStringOrDef("token")

      // Named arguments let the field order here differ from the constructor's declaration order.
      return MobIdSession(
        verificationId = verificationId,
        status = status,
        isActive = isActive,
        score = score,
        conference = conference,
        documentData = documentData,
        createdAt = createdAt,
        updatedAt = updatedAt,
        images = images,
        token = token
      )
    }
  }
}
