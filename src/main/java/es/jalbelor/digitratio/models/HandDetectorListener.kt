/*
 * Defines the callback through which HandDetector passes each frame's fingertips, defect points
 * and contour, and receives back the points to draw.
 */
package es.jalbelor.digitratio.models

import android.media.Image
import org.opencv.core.Point

interface HandDetectorListener {
    fun handDetectorProcessedNewFrame(detector: HandDetector, imageName: String?, fingerTips: List<Point>, defects: List<Point>, contour: List<Point>): List<Point>
    fun handDetectorProducedImage(image: Image, imageName: String?)
}
