// Stand-in for Fotoapparat's preview scale type (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.parameter

enum class ScaleType { CenterCrop }
