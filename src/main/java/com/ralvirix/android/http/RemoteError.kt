/*
 * Closed set of outcomes a failed request can end in. HttpClient gives HTTP status cases the raw
 * response body as message, and gives exception cases a null message. Since the class is sealed, a
 * when over it can cover every case without an else.
 */
package com.ralvirix.android.http

sealed class RemoteError(val message: String?) {
    class HttpNotFound(msg: String?) : RemoteError(msg)
    class HttpTimeout(msg: String?) : RemoteError(msg)
    class HttpUnauthorized(msg: String?) : RemoteError(msg)
    class HttpBadGetaway(msg: String?) : RemoteError(msg)
    class HttpForbidden(msg: String?) : RemoteError(msg)
    class HttpUnprocessableEntitiy(msg: String?) : RemoteError(msg)
    class Exception(msg: String?) : RemoteError(msg)
    class SslException(msg: String?) : RemoteError(msg)
    class JsonException(msg: String?) : RemoteError(msg)
    class MalformedUrlException(msg: String?) : RemoteError(msg)
    class UnsupportedEncodingException(msg: String?) : RemoteError(msg)
    class NetProtocolException(msg: String?) : RemoteError(msg)
    class NoInternetException(msg: String?) : RemoteError(msg)

}
