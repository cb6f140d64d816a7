/*
 * Stand-in for the Fotoapparat 1.x camera library (not served; the camera is a device): only the
 * members the app calls. It makes up no frames: whoever runs the app hands camera frames to the
 * FrameProcessor, as the camera does.
 */
package io.fotoapparat

import android.content.Context
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Size
import io.fotoapparat.parameter.selector.SelectorFunction
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView

class Fotoapparat internal constructor(private val logger: Logger) {

    private var started = false

    /** A camera that is open can't be opened again. */
    fun start() {
        check(!started) { "The camera is already open" }
        started = true
        logger.log("Camera started")
    }

    fun stop() {
        started = false
        logger.log("Camera stopped")
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = FotoapparatBuilder()
    }
}

class FotoapparatBuilder internal constructor() {
    private var logger = Logger { }

    /**
     * These setters drop their arguments, unlike Fotoapparat, which uses them to set up the
     * camera, the preview and the frames passed to the processor.
     */
    fun into(view: CameraView) = this
    fun previewScaleType(scaleType: ScaleType) = this
    fun previewSize(selector: SelectorFunction<Collection<Size>, Size?>) = this
    fun photoSize(selector: SelectorFunction<Collection<Size>, Size?>) = this
    fun lensPosition(selector: SelectorFunction<Collection<LensPosition>, LensPosition?>) = this
    fun focusMode(selector: SelectorFunction<Collection<FocusMode>, FocusMode?>) = this
    fun flash(selector: SelectorFunction<Collection<Flash>, Flash?>) = this
    fun frameProcessor(processor: FrameProcessor) = this
    fun logger(logger: Logger) = apply { this.logger = logger }
    fun build() = Fotoapparat(logger)
}
