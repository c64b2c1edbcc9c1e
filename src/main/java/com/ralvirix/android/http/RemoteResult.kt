/*
 * Holds a request's outcome; isSuccess checks only that data is non-null.
 */
package com.ralvirix.android.http

class RemoteResult<T>(var data: T? = null, var remoteError: RemoteError? = null) { }

inline fun <T> RemoteResult<T>.isSuccess() = data != null
