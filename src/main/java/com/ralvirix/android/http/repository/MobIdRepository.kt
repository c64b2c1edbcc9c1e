/*
 * Wraps the verification endpoints: starting a verification for a status, polling a verification
 * by id with a token, and uploading an image file for it. Each call returns a `RemoteResult`. On
 * success, the JSON body is parsed into a `MobIdSession` or an `UploadImageResponse`. On failure,
 * only the remote error is carried forward.
 */
package com.ralvirix.android.http.repository

import android.annotation.SuppressLint
import com.ralvirix.android.http.HttpClient
import com.ralvirix.android.http.HttpMethod
import com.ralvirix.android.http.RemoteResult
import com.ralvirix.android.http.isSuccess
import com.ralvirix.android.model.ConferenceStatus
import org.json.JSONObject
import java.io.File

class MobIdRepository private constructor() {

  /**
   * One `HttpClient` is kept per repository instance and reused by the verification and status
   * calls.
   */
  private var client = HttpClient()

  @SuppressLint("LogNotTimber")
  suspend fun verification(status: ConferenceStatus): RemoteResult<MobIdSession> {
    // The request body holds only the `ConferenceStatus` value, put under the "status" key.
    val input = JSONObject()
      .put("status", status)

    val result = client.call(HttpMethod.POST, API.provideVerificationPOST(), input)
    return if (result.isSuccess()) {
      // A successful call must carry a JSON object body; a null body makes this line throw.
      RemoteResult(MobIdSession.parse(result.data!!))
    } else {
      RemoteResult(remoteError = result.remoteError)
    }
  }

  suspend fun checkStatus(verificationId: String, token: String): RemoteResult<MobIdSession> {
    // The GET sends no body; the token is passed as a named argument so that it authorises the
    // lookup.
    val result = client.call(HttpMethod.GET, API.provideVerificationGET(verificationId), token = token)
    return if (result.isSuccess()) {
      RemoteResult(MobIdSession.parse(result.data!!))
    } else {
      RemoteResult(remoteError = result.remoteError)
    }
  }

  suspend fun uploadFile(
    verificationId: String,
    file: File,
    type: ConferenceStatus,
    token: String
  ): RemoteResult<UploadImageResponse> {
    // Uploads skip the shared client and build a fresh multipart request for each call, given the
    // token.
    val request = HttpPostMultipart(token)
    // The file is sent together with the verification id and the `outputId` of the chosen type.
    val result = request.call(API.provideImagePOST(verificationId), verificationId, type.outputId, file)
    return if (result.isSuccess()) {
      RemoteResult(UploadImageResponse.parse(result.data!!))
    } else {
      RemoteResult(remoteError = result.remoteError)
    }
  }

  companion object {
    private var instance: MobIdRepository? = null

    // Lazily created shared instance.
    fun getInstance(): MobIdRepository = instance ?: MobIdRepository().apply { instance = this }
  }
}
