/*
 * Sends a file and two text fields as a multipart/form-data POST over HTTPS and turns the JSON
 * reply into a RemoteResult. call opens the connection and stores it, its output stream and a
 * writer in instance fields. The helpers write through those fields, so they run only after call
 * sets them: form fields, then the file, then finish, which ends the body and reads the reply.
 * Success codes fill the result's data, while other codes and caught exceptions become a
 * RemoteError.
 */
package com.ralvirix.android.http.repository

import android.annotation.SuppressLint
import android.util.Log
import com.ralvirix.android.http.HttpMethod
import com.ralvirix.android.http.RemoteError
import com.ralvirix.android.http.RemoteResult
import com.ralvirix.android.utils.getString
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class HttpPostMultipart(
    private val token: String,
    private val charset: String = "UTF-8"
) {

    /**
     * One random boundary per instance goes in the Content-Type header and separates every part,
     * so both places must use the same string.
     */
    private var boundary: String = UUID.randomUUID().toString()

    /**
     * These are set by call and read by the helpers, so two overlapping calls on one instance
     * would replace each other's connection and streams.
     */
    private var httpConn: HttpsURLConnection? = null
    private var outputStream: OutputStream? = null
    private var writer: PrintWriter? = null

    @SuppressLint("LogNotTimber")
    suspend fun call(
        path: String,
        verificationId: String,
        status: String,
        file: File
    ): RemoteResult<JSONObject> {
        var resource: RemoteResult<JSONObject> = RemoteResult()
        try {

            httpConn = (URL(URL + path).openConnection() as HttpsURLConnection)
            httpConn?.useCaches = false // Set caches
            httpConn?.doOutput = true // indicate to server you'll write some data. also implied for POST
            httpConn?.doInput = true  // read data from server
            httpConn?.requestMethod = HttpMethod.POST

            httpConn?.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            httpConn?.setRequestProperty("Accept", "application/json; indent=4")
            httpConn?.setRequestProperty("Authorization", "Bearer $token")

            outputStream = httpConn?.getOutputStream()
            // The writer encodes the text parts in charset, while addFilePart writes the file
            // bytes straight to outputStream, the same underlying stream.
            writer = PrintWriter(OutputStreamWriter(outputStream, charset), true)

            // The status value is sent under the field name "type".
            addFormField("verification", verificationId)
            addFormField("type", status)
            addFilePart("file", file)

            var outputJson = finish()

            // The status is read only after finish has sent the body and fetched the response
            // stream.
            val httpResponseCode = httpConn?.responseCode
            // A top-level array such as [1,2] is wrapped as {"value":[1,2]} so JSONObject can hold
            // it; a body that cannot be parsed throws JSONException, handled below.
            val json = JSONTokener(outputJson).nextValue()
            if (json is JSONArray) {
                outputJson = "{\"value\":$outputJson}"
            }

            if (httpResponseCode in listOf(HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_ACCEPTED)) {
                resource.data = JSONObject(outputJson)
            } else {
                when (httpResponseCode) {
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        resource.remoteError = RemoteError.HttpNotFound(outputJson)
                    }
                    HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                        resource.remoteError = RemoteError.HttpTimeout(outputJson)
                    }
                    HttpURLConnection.HTTP_BAD_GATEWAY -> {
                        resource.remoteError = RemoteError.HttpBadGetaway(outputJson)
                    }
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        resource.remoteError = RemoteError.HttpForbidden(outputJson)
                    }
                    else -> {
                        // Any status code not listed, such as 400 or 500, is reported as
                        // HttpUnauthorized with the body attached.
                        resource.remoteError = RemoteError.HttpUnauthorized(outputJson)
                    }
                }
            }
        } catch (e: SSLHandshakeException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.SslException(null)
        } catch (e: JSONException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.JsonException(null)
        } catch (e: MalformedURLException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.MalformedUrlException(null)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.UnsupportedEncodingException(null)
        } catch (e: ProtocolException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.NetProtocolException(null)
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.HttpTimeout(null)
        } catch (e: IOException) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.NoInternetException(null)
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
            resource.remoteError = RemoteError.Exception(null)
        } finally {
            // Each close has its own try, so a failure closing the writer still lets the stream
            // close and the connection disconnect.
            try {
                writer?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Exception", e)
            }
            try {
                outputStream?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Exception", e)
            }
            httpConn?.disconnect()
        }
        return resource
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value **/
    private fun addFormField(name: String, value: String) {
        // For name "type" and value "x" this writes the boundary line, the Content-Disposition
        // line, the text/plain line, a blank line, then x, each ending in CRLF.
        writer?.append("--$boundary")?.append(LINE)
        writer?.append("Content-Disposition: form-data; name=\"$name\"")?.append(LINE)
        writer?.append("Content-Type: text/plain; charset=$charset")?.append(LINE)
        writer?.append(LINE)
        writer?.append(value)?.append(LINE)
        writer?.flush()
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute of the form part
     * @param uploadFile file to be uploaded **/
    @Throws(IOException::class)
    private fun addFilePart(fieldName: String, uploadFile: File) {
        var inputStream: InputStream? = null
        try {
            val fileName = uploadFile.name
            writer?.append("--$boundary")?.append(LINE)
            writer?.append("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"")?.append(LINE)
            // The type is guessed from the extension, for example image/jpeg for photo.jpg.
            writer?.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))?.append(LINE)
            writer?.append("Content-Transfer-Encoding: binary")?.append(LINE)
            writer?.append(LINE)
            // This flush pushes the header text out of the writer's buffer before raw bytes go to
            // outputStream; otherwise the headers could land after the file data.
            writer?.flush()

            inputStream = FileInputStream(uploadFile)
            // The file is copied in 4096-byte chunks until read returns -1; an empty file still
            // gets its headers and trailing CRLF.
            val buffer = ByteArray(4096)
            var bytesRead = inputStream.read(buffer)

            while (bytesRead != -1) {
                outputStream?.write(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }
            outputStream?.flush()

            writer?.append(LINE)
            writer?.flush()
        } finally {
            // The file handle is released even when the copy throws.
            inputStream?.close()
        }
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body, read from the error stream if the
     * request failed.*/
    @Throws(IOException::class)
    private fun finish(): String {
        writer?.flush()
        // The closing boundary is the boundary with two extra dashes. Closing the writer also
        // closes outputStream, which ends the request body before the response is read.
        writer?.append("--" + this.boundary + "--")?.append(LINE)
        writer?.close()

        // HttpURLConnection throws IOException from getInputStream for error codes such as 404, so
        // the error stream is read instead and its body still reaches call.
        return try {
            BufferedInputStream(httpConn?.inputStream)
        } catch (io: IOException) {
            BufferedInputStream(httpConn?.errorStream)
        }.getString()
    }

    companion object {

        private const val TAG: String = "VerifyHttp"
        private const val URL: String = "https://api.verification.example"

        private const val LINE: String = "\r\n"
    }
}
