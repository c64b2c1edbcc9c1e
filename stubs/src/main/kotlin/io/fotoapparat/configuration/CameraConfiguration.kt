// Stand-in for Fotoapparat's camera configuration (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.configuration

class CameraConfiguration private constructor() {
    companion object {
        fun standard() = CameraConfiguration()
    }
}
