// Stand-in for Fotoapparat's lens selectors (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.selector

enum class LensPosition { FRONT, BACK }

fun front() = LensPosition.FRONT

fun back() = LensPosition.BACK
