/*
 * Sends one JSON request over HTTPS to a fixed base address and turns the reply into a
 * RemoteResult. call opens the connection, sets the headers, writes the body if one is given and
 * reads the reply from the input or error stream. It then maps the status code either to parsed
 * data or to a RemoteError subtype that carries the raw body, while thrown exceptions map to
 * subtypes with a null message. The streams and the connection are closed in finally whatever the
 * outcome, and calls share no state.
 */
package com.ralvirix.android.http

import android.annotation.SuppressLint
import android.util.Log
import com.ralvirix.android.utils.getString
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class HttpClient {

    @SuppressLint("LogNotTimber")
    suspend fun call(verb: String, url: String, input: JSONObject? = null, token: String? = null): RemoteResult<JSONObject> {

        val result = RemoteResult<JSONObject>()

        // Declared outside try so finally can close them; each stays null if the failure came
        // before it was opened.
        var urlConnection: HttpsURLConnection? = null
        var os: OutputStream? = null
        var writer: BufferedWriter? = null
        var ins: InputStream? = null

        try {
            // Plain string concatenation with no separator added, so a path "/users" gives the
            // base address followed by "/users".
            val url = URL(URL + url)
            urlConnection = (url.openConnection() as HttpsURLConnection)
            // Ten seconds for each of connect and read; an expired timeout ends in the
            // SocketTimeoutException branch, giving HttpTimeout.
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000

            when (verb) {
                HttpMethod.DELETE,
                HttpMethod.GET -> urlConnection.doOutput = false
                else -> urlConnection.doOutput = true
            }

            urlConnection.requestMethod = verb

            if (token != null)
                urlConnection.setRequestProperty("Authorization", "Bearer $token")

            urlConnection.setRequestProperty("Content-type", "application/json")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.defaultUseCaches = false
            urlConnection.useCaches = false
            // A body is written only when input is non-null, whatever the verb.
            if (input != null) {
                os = urlConnection.outputStream
                writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))

                writer.write(input.toString()) //Write input
                writer.flush()
            }
            // Error responses are read from the error stream
            ins = try {
                BufferedInputStream(urlConnection.inputStream)
            } catch (e: IOException) {
                BufferedInputStream(urlConnection.errorStream)
            }
            var outputJson = ins.getString()

            val httpResponseCode = urlConnection.responseCode

            // An empty body makes nextValue throw JSONException, which ends as JsonException even
            // for an error status.
            val json = JSONTokener(outputJson).nextValue()

            // Top-level arrays are wrapped into an object under "value"
            if (json is JSONArray) {
                outputJson = "{\"value\":$outputJson}"
            }

            // Only 200, 201 and 202 count as success.
            if (listOf(HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_ACCEPTED).contains(httpResponseCode)) {
                result.data = JSONObject(outputJson)
            } else if (httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                result.remoteError = RemoteError.HttpNotFound(outputJson)
            } else if (httpResponseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                result.remoteError = RemoteError.HttpTimeout(outputJson)
            } else if (httpResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                result.remoteError = RemoteError.HttpBadGetaway(outputJson)
            } else if (httpResponseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                result.remoteError = RemoteError.HttpForbidden(outputJson)
            } else if (httpResponseCode == HTTP_UNPROCESSABLE_ENTITY) {
                result.remoteError = RemoteError.HttpUnprocessableEntitiy(outputJson)
            } else if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                result.remoteError = RemoteError.HttpUnauthorized(outputJson)
            } else {
                /* error from server */
                result.remoteError = RemoteError.HttpUnauthorized(outputJson)
            }

        } catch (e: SSLHandshakeException) {
            // Catch order matters: every clause above the IOException one except JSONException
            // catches a subclass of IOException, so moving the IOException clause higher would
            // swallow them.
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.SslException(null)
        } catch (e: JSONException) {
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.JsonException(null)
        } catch (e: MalformedURLException) {
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.MalformedUrlException(null)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.UnsupportedEncodingException(null)
        } catch (e: ProtocolException) {
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.NetProtocolException(null)
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.HttpTimeout(null)
        } catch (e: IOException) {
            // Any other I/O failure is reported as NoInternetException.
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.NoInternetException(null)
        } catch (e: Exception) {
            // Reached only by exceptions none of the earlier clauses match.
            Log.e(TAG, "Exception", e)
            result.remoteError = RemoteError.Exception(null)
        } finally {
            //Cleanup
            try {
                writer?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Exception", e)
            }

            try {
                ins?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Exception", e)
            }

            try {
                os?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Exception", e)
            }

            urlConnection?.disconnect()
        }

        return result
    }


    companion object {
        /**
         * HttpURLConnection defines no constant for 422.
         */
        private const val HTTP_UNPROCESSABLE_ENTITY = 422



        /**
         * Base address placed in front of every path passed to call.
         */
        private const val URL = "https://api.service.example"

        private const val TAG = "AppHttp"
    }

}
