/* Stand-in for Fotoapparat's preview frames (see io/fotoapparat/Fotoapparat.kt). */
package io.fotoapparat.preview

import io.fotoapparat.parameter.Size

/** One preview frame: NV21 bytes of the given size, and the rotation that turns it upright. */
class Frame(val size: Size, val image: ByteArray, val rotation: Int)

interface FrameProcessor {
    fun processFrame(frame: Frame?)
}
