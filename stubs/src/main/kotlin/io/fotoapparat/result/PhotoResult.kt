// Stand-in for Fotoapparat's photo result (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.result

import android.graphics.Bitmap
import java.io.File
import java.io.IOException

class PhotoResult(private val bitmap: Bitmap, private val onError: (Throwable) -> Unit) {
    /** Writes the picture to [file] as JPEG; a failure goes to the camera's error callback. */
    fun saveToFile(file: File): PendingResult<Unit> {
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            onError(e)
        }
        return PendingResult(Unit)
    }
}

class PendingResult<T>(private val value: T) {
    fun await(): T = value
}
