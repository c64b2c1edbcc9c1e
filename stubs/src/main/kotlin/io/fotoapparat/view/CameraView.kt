// Stand-in for Fotoapparat's camera preview view (see io.fotoapparat.Fotoapparat): a plain dark view.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        setBackgroundColor(Color.DKGRAY)
    }
}
