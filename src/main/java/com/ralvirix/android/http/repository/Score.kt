/*
 * Holds a verification's score object. Only `score_id` goes through the default helper. The other
 * four use `JSONObject.get`, which keeps raw values of any JSON type but throws if a key is
 * missing.
 */
package com.ralvirix.android.http.repository

import com.ralvirix.android.utils.getStringOrDef
import org.json.JSONObject

data class Score(
  val score_id: String?,
  val document: Any?,
  val facial_match: Any?,
  val liveness: Any?,
  val isOcrRecognized: Any?,
) {

  companion object {
    fun parse(obj: JSONObject): Score {
      return Score(
        score_id = obj.getStringOrDef("score_id"),
        document = obj.get("document"),
        facial_match = obj.get("facial_match"),
        liveness = obj.get("liveness"),
        isOcrRecognized = obj.get("is_ocr_recognized"),
      )
    }
  }
}
