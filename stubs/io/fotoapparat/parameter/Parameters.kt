/* Stand-in for Fotoapparat's camera parameters (see io/fotoapparat/Fotoapparat.kt). */
package io.fotoapparat.parameter

class Size(@JvmField val width: Int, @JvmField val height: Int) {
    val area: Int
        get() = width * height
}

enum class ScaleType { CENTER_CROP }

/**
 * Fotoapparat also has FRONT, missing here.
 */
enum class LensPosition { BACK }

enum class FocusMode { CONTINUOUS_FOCUS, AUTO, INFINITY }

enum class Flash { TORCH, AUTO }
