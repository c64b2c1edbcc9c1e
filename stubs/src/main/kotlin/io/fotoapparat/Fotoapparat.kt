// Stand-in for the Fotoapparat camera library, which no registry here serves: only the members that
// the library calls. There is no camera device: a picture is a plain image, in the colour of the
// lens in use, written to the given file.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.view.CameraView

class Fotoapparat(
    context: Context,
    view: CameraView,
    private var lensPosition: LensPosition,
    scaleType: ScaleType,
    private val cameraErrorCallback: (Throwable) -> Unit,
) {
    // No device to open or close
    fun start() = Unit

    fun stop() = Unit

    fun switchTo(lensPosition: LensPosition, configuration: CameraConfiguration) {
        this.lensPosition = lensPosition
    }

    fun takePicture(): PhotoResult {
        val color = if (lensPosition == LensPosition.FRONT) Color.BLUE else Color.GREEN
        val bitmap = Bitmap.createBitmap(IntArray(PICTURE_SIZE * PICTURE_SIZE) { color }, PICTURE_SIZE, PICTURE_SIZE, Bitmap.Config.ARGB_8888)
        return PhotoResult(bitmap, cameraErrorCallback)
    }

    private companion object {
        const val PICTURE_SIZE = 64
    }
}
