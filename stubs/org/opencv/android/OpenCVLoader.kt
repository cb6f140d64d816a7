/*
 * Stand-in for OpenCV's Android loader and Utils (the served Android package carries only Android's
 * native libraries): initDebug loads OpenCV's native library from org.openpnp:opencv and says
 * whether it did; there is no OpenCV Manager service to fall back on.
 */
package org.opencv.android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import nu.pattern.OpenCV
import org.opencv.core.Mat

interface LoaderCallbackInterface {
    fun onManagerConnected(status: Int)

    companion object {
        const val SUCCESS = 0
        const val INIT_FAILED = 1
    }
}

/** Leaves an activity that could not get OpenCV. */
abstract class BaseLoaderCallback(protected val context: Context) : LoaderCallbackInterface {
    override fun onManagerConnected(status: Int) {
        if (status != LoaderCallbackInterface.SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded: $status")
            (context as? Activity)?.finish()
        }
    }
}

object OpenCVLoader {
    const val OPENCV_VERSION_3_3_0 = "3.3.0"

    private var loaded = false

    /** Loads the library once for its class loader, extracting it to a file of its own. */
    @JvmStatic
    fun initDebug(): Boolean {
        if (!loaded) {
            loaded = try {
                OpenCV.loadLocally()
                true
            } catch (e: Throwable) {
                Log.e("OpenCVLoader", "OpenCV's native library could not be loaded", e)
                false
            }
        }
        return loaded
    }

    @JvmStatic
    fun initAsync(version: String, context: Context, callback: LoaderCallbackInterface): Boolean {
        // Reports failure at once and returns false, unlike OpenCV, which binds the OpenCV Manager
        // service and calls back later.
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED)
        return false
    }
}

object Utils {
    /** Copies a Mat of 1 (grey), 3 (RGB) or 4 (RGBA) 8-bit channels into a bitmap of its size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        // Mat type and bitmap size go unchecked, unlike OpenCV, which throws for other Mat types
        // or a bitmap of another size.
        val channels = mat.channels()
        val bytes = ByteArray(mat.rows() * mat.cols() * channels)
        mat.get(0, 0, bytes)
        val pixels = IntArray(mat.rows() * mat.cols()) { pixel ->
            val channel = { index: Int -> bytes[pixel * channels + index].toInt() and 0xff }
            when (channels) {
                1 -> Color.rgb(channel(0), channel(0), channel(0))
                3 -> Color.rgb(channel(0), channel(1), channel(2))
                else -> Color.argb(channel(3), channel(0), channel(1), channel(2))
            }
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }
}
