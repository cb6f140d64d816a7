/*
 * Finds a hand outline in a camera frame and marks candidate fingertips on the frame. The
 * byte-array entry converts an NV21 frame to RGB, rotates it, and passes it to the Mat entry. The
 * Mat entry keeps pixels in a narrow hue band, cleans the mask, takes the largest outline,
 * computes its convex hull and defects, fits a palm circle, and collects fingertip candidates. It
 * then hands these to the listener and draws the points the listener returns. The steps pass data
 * through the fields contour, defects and hull, so they must run in that order; palmCenters
 * carries palm circles across frames.
 */
package es.jalbelor.digitratio.models

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfInt4
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * previewMode picks what processImage returns: BINARY_PREVIEW_MODE returns the cleaned mask, and
 * any other value returns the colour frame; currentImageName is forwarded unchanged to the
 * listener.
 */
class HandDetector(val previewMode: Int, val listener: HandDetectorListener, val currentImageName: String? = null) {

    companion object {
        val DEFAULT_PREVIEW_MODE = 0
        val BINARY_PREVIEW_MODE = 1
        val LEFT_HAND = 0
        val RIGHT_HAND = 1

        private val NUM_FINGERS = 5

        private val FINGER_COLOR = Scalar(0.0, 255.0, 0.0)
        private val HAND_CENTER_COLOR = Scalar(255.0, 0.0, 255.0)
        private val DEFECT_COLOR = Scalar(200.0, 200.0, 200.0)
        private val VECTOR_FINGER_CENTER_COLOR = Scalar(255.0, 255.0, 0.0)
    }

    /**
     * Upper hue bound for the mask; the lower bound is 5, and COLOR_RGB2HSV_FULL spreads hue over
     * 0–255 rather than 0–179.
     */
    private val redColorMaxRange: Double = 25.0

    private var numDefects: Int = 0
    private var handRadius: Double = 0.0

    private var numFingers: Int = 0
    private var handCenter: Point? = null

    /**
     * Holds up to 10 palm circles as (center, radius), one appended for each frame with defects;
     * it is never cleared, so smoothing carries over every frame this instance handles.
     */
    private val palmCenters: ArrayList<Pair<Point, Double>> = ArrayList()

    private var contour: MatOfPoint? = null
    private var defects: MatOfInt4? = null
    private var hull: MatOfInt? = null
    private var fingers: ArrayList<Point> = ArrayList()
    private var fingers_defects: ArrayList<Point> = ArrayList()

    /**
     * NV21 stores height rows of luma followed by height/2 rows of interleaved chroma, so a
     * 640x480 frame fills a 720-row, 640-column single-channel Mat.
     */
    fun processImage(yuvImage: ByteArray, width: Int, height: Int, rotation: Int): Mat {

        // Create a new Mat and put the image buffer in the mat
        val origYuvFrame: Mat = Mat(height + height / 2, width, CvType.CV_8UC1)
        origYuvFrame.put(0, 0, yuvImage)

        // Change into RGB
        Imgproc.cvtColor(origYuvFrame, origYuvFrame, Imgproc.COLOR_YUV2RGB_NV21)
        rotateImage(origYuvFrame, rotation)

        // Process the image to detect hands
        return processImage(origYuvFrame)
    }

    /**
     * Each call rebuilds contour, defects, hull and the finger lists, so results describe only
     * this frame except for the averaged palm circle.
     */
    fun processImage(image: Mat): Mat {
        hull = MatOfInt()

        //  create image of same size and single channel
        val thr_image = Mat(image.rows(), image.cols(), CvType.CV_8UC1)

        filterAndThreshold(image, thr_image)
        findContour(thr_image)
        findConvexHull(hull!!)
        findFingers(image, hull!!)

        // In binary mode the hull dots drawn by findFingers land on the colour frame, so they are
        // visible only in the default mode.
        val selectedImage = if (previewMode == BINARY_PREVIEW_MODE) thr_image else image

        // Result for the hand algorithm procesor.
        val cnt = contour?.toList() ?: listOf()
        // The listener decides which points get drawn; drawImage draws them only when exactly
        // eight come back.
        val fingerPoints = listener.handDetectorProcessedNewFrame(this, currentImageName, fingers, fingers_defects, cnt)

        drawImage(selectedImage, ArrayList(fingerPoints))

        return selectedImage
    }

    /**
     * Rotates an image based on its orientation
     * @param image The image to be rotated
     * @param rotationDegrees The rotation in degrees (0, 90, 180, 270)
     */
    private fun rotateImage(image: Mat, rotationDegrees: Int) {

        // 180 flips both axes; any value other than 90, 180 or 270 leaves the frame as it is.
        when (rotationDegrees) {
            90 -> {
                Core.transpose(image, image)
                Core.flip(image, image, 0)
            }
            180 -> {
                Core.flip(image, image, -1)
            }
            270 -> {
                Core.transpose(image, image)
                Core.flip(image, image, 1)
            }
        }
    }

    /**
     * Filter and threshold a given image
     * @param image input image
     * @param thr_image output image, filtered and thresholded
     */
    private fun filterAndThreshold(image: Mat, thr_image: Mat) {

        val temp_image3 = Mat(image.rows(), image.cols(), CvType.CV_8UC3)

        // A 3x3 box blur softens single-pixel noise before the hue test.
        Imgproc.blur(image, temp_image3, Size(3.0, 3.0))
        Imgproc.cvtColor(temp_image3, temp_image3, Imgproc.COLOR_RGB2HSV_FULL)
        // inRange writes 255 where hue, saturation and value all lie within bounds and 0
        // elsewhere.
        Core.inRange(temp_image3, Scalar(5.0, 50.0, 50.0), Scalar(redColorMaxRange, 255.0, 255.0), thr_image)

        val kernel_square = Mat(11, 11, CvType.CV_8UC1, Scalar(1.0))
        val kernel_ellipse = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(5.0, 5.0))
        // The dilate, erode with the 11x11 square, and dilate sequence fills small holes, then
        // removes specks smaller than the square before regrowing the remaining blobs.
        Imgproc.dilate(thr_image, thr_image, kernel_ellipse)
        Imgproc.erode(thr_image, thr_image, kernel_square)
        Imgproc.dilate(thr_image, thr_image, kernel_ellipse)
        Imgproc.medianBlur(thr_image, thr_image, 5)

        val kernel_ellipse2 = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(8.0, 8.0))
        Imgproc.dilate(thr_image, thr_image, kernel_ellipse2)
        Imgproc.medianBlur(thr_image, thr_image, 5)

        // Mask values are already 0 or 255 here; the threshold pins the result to those two
        // levels.
        Imgproc.threshold(thr_image, thr_image, 127.0, 255.0, Imgproc.THRESH_BINARY)
        temp_image3.release()
        kernel_square.release()
        kernel_ellipse.release()
        kernel_ellipse2.release()
    }

    /**
     * Find a contour in a given thresholed image
     */
    private fun findContour(thresholdImage: Mat) {
        this.contour = MatOfPoint()

        val contours: ArrayList<MatOfPoint> = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(thresholdImage, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        hierarchy.release()

        // Select biggest contour
        var max_area: Double = 150.0
        var contour_aux: MatOfPoint? = null

        for (c: MatOfPoint in contours) {
            val area: Double = Imgproc.contourArea(c)
            if (area > max_area) {
                max_area = area
                contour_aux = c
            }
        }

        if (contour_aux != null) {
            val maxContour2f = MatOfPoint2f()
            contour_aux.convertTo(maxContour2f, CvType.CV_32FC2)
            val curve = MatOfPoint2f()
            // An epsilon of 3 pixels merges nearly straight runs of points, which keeps the hull
            // and defect counts small.
            Imgproc.approxPolyDP(maxContour2f, curve, 3.0, true)
            // The hull and defect functions need integer points, so the simplified curve is
            // converted back to CV_32S.
            curve.convertTo(this.contour, CvType.CV_32S)
            maxContour2f.release()
            curve.release()
        }
        contours.forEach { it.release() }
    }

    /**
     * Find the hand conex hull, and see the hull defects.
     */
    private fun findConvexHull(hull: MatOfInt) {

        // Initialize outputs
        defects = MatOfInt4()

        // Find hull, if contour empty return
        if (contour!!.empty()) return
        // hull receives indices into contour rather than coordinates.
        Imgproc.convexHull(contour, hull)

        if (hull.empty()) return
        // defects arrive as a flat list of four ints per defect: start index, end index,
        // farthest-point index and depth; depth is not used here.
        Imgproc.convexityDefects(contour, hull, defects)
        val defectsInt = defects!!.toList()
        if (defectsInt.isEmpty()) return

        // Find a circle by the defects of the hull
        val palm_points: ArrayList<Point?> = ArrayList<Point?>()
        var rough_palm_center: Point = Point()

        val contourList = contour!!.toList()

        for (i in 0..(defectsInt.size / 4) - 1) {
            val startidx = defectsInt[i * 4]
            val ptStart = contourList[startidx].clone()
            val endidx = defectsInt[i * 4 + 1]
            val ptEnd = contourList[endidx].clone()
            val faridx = defectsInt[i * 4 + 2]
            val ptFar = contourList[faridx].clone()
            // The rough center averages every start, end and far point; for example, two defects
            // give six points, so the sums are divided by 6.
            rough_palm_center.x += ptFar.x + ptStart.x + ptEnd.x
            rough_palm_center.y += ptFar.y + ptStart.y + ptEnd.y
            palm_points.add(ptFar)
            palm_points.add(ptStart)
            palm_points.add(ptEnd)
        }

        rough_palm_center.x /= (3 * (defectsInt.size / 4))
        rough_palm_center.y /= (3 * (defectsInt.size / 4))

        val point: Point = palm_points.get(0) ?: return
        val distvec: ArrayList<Pair<Double, Int>> = ArrayList()

        val size = palm_points.size

        for (i in 0..size - 1) {
            val o: Point = palm_points[i] ?: continue
            val distance = squaredDistance(rough_palm_center, o)
            distvec.add(Pair(distance, i))
        }

        // Candidates are sorted by squared distance from the rough center, nearest first.
        val sortedDistvec: ArrayList<Pair<Double, Int>> = ArrayList(distvec.sortedWith(compareBy { it.first }))
        var soln_circle: Pair<Point, Double> = Pair(Point(), 0.0)

        var i = 0
        // The loop tries consecutive triples of the nearest points until one yields a non-zero
        // radius; if every triple is collinear, a (0,0) circle with radius 0 still enters the
        // average.
        while (i + 2 < sortedDistvec.size) {
            val p1 = palm_points[sortedDistvec[i + 0].second] ?: break
            val p2 = palm_points[sortedDistvec[i + 1].second] ?: break
            val p3 = palm_points[sortedDistvec[i + 2].second] ?: break

            soln_circle = circle(p1, p2, p3)

            if (soln_circle.second != 0.0) {
                break
            }

            i += 1
        }

        palmCenters.add(soln_circle)

        val maxPalmCenters = 10

        // Only one item is removed per frame, so the window stays at no more than 10 entries.
        if (palmCenters.size > maxPalmCenters) {
            palmCenters.remove(palmCenters[0])
        }

        var palm_center: Point = Point()
        var radius: Double = 0.0

        // Centers and radii are plain means over the window; for example, radii 40 and 44 give 42.
        for (c: Pair<Point, Double> in palmCenters) {
            palm_center.x += c.first.x
            palm_center.y += c.first.y
            radius += c.second
        }

        palm_center.x /= palmCenters.size.toDouble()
        palm_center.y /= palmCenters.size.toDouble()
        radius /= palmCenters.size.toDouble()

        numDefects = defectsInt.size / 4
        handCenter = palm_center
        handRadius = radius
    }

    /**
     * Find the fingertips of the hand from the convexity defects.
     */
    private fun findFingers(image: Mat, hull: MatOfInt) {

        // Initialize output
        numFingers = 0
        // New lists are created instead of clearing the old ones, so lists handed to the listener
        // on an earlier frame are not altered.
        this.fingers = ArrayList()
        this.fingers_defects = ArrayList()

        if (contour!!.empty()) return

        // This second hull is used only to draw the hull vertices below.
        val hull2 = MatOfInt()
        Imgproc.convexHull(contour, hull2)

        // This relies on findConvexHull having set defects; when the hull was empty, defects is an
        // empty MatOfInt4 and the loop does not run.
        val defectsInt = defects!!.toList()
        val contourList = contour!!.toList()

        for (j in 0..(defectsInt.size / 4) - 1) {
            val startidx = defectsInt[j * 4]
            val ptStart = contourList[startidx]
            val endidx = defectsInt[j * 4 + 1]
            val ptEnd = contourList[endidx]
            val faridx = defectsInt[j * 4 + 2]
            val ptFar = contourList[faridx]
            val a =  Math.sqrt(squaredDistance(ptStart, ptEnd))
            val b =  Math.sqrt(squaredDistance(ptStart, ptFar))
            val c =  Math.sqrt(squaredDistance(ptEnd, ptFar))
            // Law of cosines gives the angle at the far point between start and end; an
            // equilateral triangle gives 60°, which passes the 90° test, and a zero-length side
            // gives NaN, which fails it.
            val angle =  Math.acos((b * b + c * c - a * a) / (2 * b * c))

            if (angle <= Math.PI / 2) {
                // Get a bounding box around the detected fingertip to prevent double counting
                val rect = Rect(ptStart.x.toInt() - 5, ptStart.y.toInt() - 5, 10, 10)
                var found = false

                for ((idx, finger) in fingers.withIndex()) {
                    if (finger.inside(rect)) {
                        found = true
                        // Image y grows downward, so the stored tip is replaced by the new start
                        // point when that point lies lower.
                        if (ptStart.y > finger.y) {
                            fingers[idx] = ptStart
                            fingers_defects[idx] = ptFar
                        }
                        break
                    }
                }

                if (!found) {
                    numFingers += 1
                    fingers.add(ptStart)
                    fingers_defects.add(ptFar)
                }
            }
        }

        // This is used for drawing the content of the image
        val hull2Int = hull2.toList()
        for (i in 0..hull2Int.size - 1) {
            val index = hull2Int[i]
            val point = contourList[index]
            Imgproc.circle(image, point, 2, HAND_CENTER_COLOR)
        }

        // Extra candidates stay in fingers; only the count is capped at five.
        numFingers = Math.min(NUM_FINGERS, numFingers)
    }

    private fun drawImage(image: Mat, fingerPoints: ArrayList<Point>) {

        // Indices 0–2 and 4–6 are drawn as two groups of tip, line to the next point, and small
        // dot; indices 3 and 7 are not drawn.
        if (!fingerPoints.isEmpty() && fingerPoints.size == 8) {
            Imgproc.circle(image, fingerPoints[0], 10, FINGER_COLOR, 3)
            Imgproc.line(image, fingerPoints[0], fingerPoints[1], DEFECT_COLOR, 2)
            Imgproc.circle(image, fingerPoints[2], 2, DEFECT_COLOR, 2)

            Imgproc.circle(image, fingerPoints[4], 10, FINGER_COLOR, 3)
            Imgproc.line(image, fingerPoints[4], fingerPoints[5], DEFECT_COLOR, 2)
            Imgproc.circle(image, fingerPoints[6], 2, DEFECT_COLOR, 2)
        }

        // A frame with no hand has an empty contour, which OpenCV refuses to draw.
        val list = listOf(contour!!)
        if (!contour!!.empty()) Imgproc.drawContours(image, list, 0, VECTOR_FINGER_CENTER_COLOR)
    }

    /**
     * Find a circle based on 3 points using a matrix decomposition
     * @param p1 First point
     * @param p2 Second point
     * @param p3 Third point
     * @return A pair, with (centerPoint and radius)
     */
    private fun circle(p1: Point, p2: Point, p3: Point): Pair<Point, Double> {
        // The center solves the two perpendicular-bisector equations with Cramer's rule; for
        // example, (1,0), (0,1) and (-1,0) give offset 1, bc 0, cd 0 and det 1, so the center is
        // (0,0) and the radius is 1.
        val offset = Math.pow(p2.x, 2.0) + Math.pow(p2.y, 2.0)
        val bc = (Math.pow(p1.x, 2.0) + Math.pow(p1.y, 2.0) - offset) / 2.0
        val cd = (offset - Math.pow(p3.x, 2.0) - Math.pow(p3.y, 2.0)) / 2.0
        val det = (p1.x - p2.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p2.y)
        val TOL = 0.0000001

        var pair: Pair<Point, Double>

        // Collinear points make det near zero; radius 0 then signals to findConvexHull that it
        // should try the next triple.
        if (Math.abs(det) < TOL) {
            pair = Pair(Point(), 0.0)
        } else {
            val idet = 1.0 / det
            val centerx = (bc * (p2.y - p3.y) - cd * (p1.y - p2.y)) * idet
            val centery = (cd * (p1.x - p2.x) - bc * (p2.x - p3.x)) * idet
            val radius = Math.sqrt(Math.pow(p2.x - centerx, 2.0) + Math.pow(p2.y - centery, 2.0))
            pair = Pair(Point(centerx, centery), radius)
        }

        return pair
    }

    /**
     * Calculates the squared distance between two points in the space.
     */
    private fun squaredDistance(x: Point, y: Point): Double {
        // The squared distance skips the square root because callers only compare distances or
        // take the root themselves.
        return ((x.x - y.x) * (x.x - y.x) + (x.y - y.y) * (x.y - y.y))
    }
}
