/*
 * Takes back-camera preview frames, hands each one to a HandDetector, draws the image it returns
 * on an overlay, and turns the detected fingertip and finger-base points into index and ring
 * finger lengths. The activity is both the camera's frame processor and the detector's listener:
 * processFrame calls processImage, and handDetectorProcessedNewFrame receives the tips, defects
 * and contour found in that frame. Accepted lengths collect in two parallel lists until there are
 * enough samples. They are then averaged with outliers trimmed, stored as a DigitRatio through
 * Realm, and sent to the server when the user has a server ID. OpenCV must finish loading in
 * onResume before the camera starts and the detector exists, and onPause drops the detector so
 * later frames are ignored.
 */
package es.jalbelor.digitratio

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.media.Image
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.Window
import android.view.WindowManager

import es.jalbelor.digitratio.models.CameraPreviewSizeSelector
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.DigitRatioValue
import es.jalbelor.digitratio.models.HandDetector
import es.jalbelor.digitratio.models.HandDetectorListener
import es.jalbelor.digitratio.models.User
import es.jalbelor.digitratio.network.ServiceManager

import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.Loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.selector.FlashSelectors
import io.fotoapparat.parameter.selector.FocusModeSelectors
import io.fotoapparat.parameter.selector.LensPositionSelectors
import io.fotoapparat.parameter.selector.Selectors
import io.fotoapparat.parameter.selector.SizeSelectors
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView
import io.realm.Realm

import java.util.Date

import kotlin.math.cos
import kotlin.math.sin

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Point

class DigitRatioDetectorActivity : AppCompatActivity(), HandDetectorListener, FrameProcessor {

    /**
     * Default Realm instance opened in onCreate; it serves the current-user lookup and every
     * measure write, so it is used from the main thread, where it was opened.
     */
    lateinit var realm: Realm

    private var cameraInput: Fotoapparat? = null
    private var paint: Paint? = null
    /**
     * Read from the "hand" extra; it decides which sorted fingertip and defect positions count as
     * ring or index finger, and it sets the stored HandType.
     */
    private var hand: Int = HandDetector.LEFT_HAND
    private var previewMode: Int = HandDetector.DEFAULT_PREVIEW_MODE
    private var handDetector: HandDetector? = null
    /**
     * In experiment mode, the number of leading frames that carry an image name and are skipped
     * before sampling begins; reset to 10 after each finished measure.
     */
    private var finalCount = 10
    private var detectionSamples = 100
    private var fps = 10
    private var frameCounter = 0
    /**
     * When true, the next accepted sample ends the measure with however many samples exist, and
     * the stored error is 0.
     */
    private var forceFinishDetection = false
    private var cacheBitmap: Bitmap? = null
    private var experimentVersion = false

    /**
     * Parallel with ringsMeasurements: entry i of each list comes from the same frame, and the two
     * lists are always added to and cleared together.
     */
    private val indicesMeasurements: ArrayList<Double> = ArrayList()
    private val ringsMeasurements: ArrayList<Double> = ArrayList()

    /**
     * On SUCCESS this starts the camera and builds a fresh HandDetector with the current
     * previewMode, then shows the camera view; any other status goes to the base class handling.
     */
    private val mLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    cameraInput?.start()
                    handDetector = HandDetector(previewMode, this@DigitRatioDetectorActivity)
                    findViewById<CameraView>(R.id.camera_view).visibility = View.VISIBLE
                }
                else -> super.onManagerConnected(status)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_digit_ratio_detector)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        realm = Realm.getDefaultInstance()

        // Takes the first stored user flagged isCurrent when no current user is cached; it stays
        // null if there is none, and saving still works without one.
        if (User.current == null) {
            User.current = realm.where(User::class.java).equalTo("isCurrent", true).findAll().firstOrNull()
        }

        hand = intent.getIntExtra("hand", HandDetector.LEFT_HAND)
        previewMode = intent.getIntExtra("preview", HandDetector.DEFAULT_PREVIEW_MODE)

        // Preview frames reach processFrame through frameProcessor(this); focus mode and flash
        // each take the first option in the listed order that the camera supports.
        cameraInput = Fotoapparat
                .with(this)
                .into(findViewById<CameraView>(R.id.camera_view))
                .previewScaleType(ScaleType.CENTER_CROP)
                .previewSize(CameraPreviewSizeSelector.middleSize())
                .photoSize(SizeSelectors.biggestSize())
                .lensPosition(LensPositionSelectors.back())
                .focusMode(Selectors.firstAvailable(
                        FocusModeSelectors.continuousFocus(),
                        FocusModeSelectors.autoFocus(),
                        FocusModeSelectors.infinity()
                ))
                .flash(Selectors.firstAvailable(
                        FlashSelectors.torch(), FlashSelectors.autoFlash()
                ))
                .frameProcessor(this)
                .logger(Loggers.loggers(
                        Loggers.logcat()
                ))
                .build()
    }

    override fun onPause() {
        super.onPause()
        // Errors from stopping the camera are ignored so that pausing always goes on to clear the
        // detector.
        try {
            cameraInput?.stop()
        } catch (e: Exception) {
        }

        // With no detector, processFrame skips every frame until the OpenCV callback creates a new
        // one on resume.
        handDetector = null
    }

    override fun onResume() {
        super.onResume()
        // Both branches end in a SUCCESS callback: directly when the library is bundled, or later
        // from the manager after the async init.
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization")
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_3_0, this, mLoaderCallback)
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!")
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    override fun handDetectorProducedImage(image: Image, imageName: String?) {
        if (experimentVersion) {
        }
    }

    override fun processFrame(input: Frame?) {
        // Read once into a local so that onPause clearing the field on the main thread cannot
        // change it part way through this frame.
        val detector = handDetector
        if (input != null && detector != null) {
            val result = detector.processImage(input.image, input.size.width, input.size.height, input.rotation)
            frameCounter += 1

            // lockCanvas can give null when the overlay surface is not ready; the frame is then
            // processed but nothing is drawn.
            val canvas = findViewById<TextureView>(R.id.camera_overlay).lockCanvas()
            if (canvas != null) {
                canvas.translate(0f, 0f)
                // The bitmap is reallocated whenever the result size changes, and the overlay is
                // cleared at the same time. The main thread may clear cacheBitmap meanwhile, so this
                // frame keeps its own reference.
                var bitmap = cacheBitmap
                if (bitmap == null || result.cols() != bitmap.width || result.rows() != bitmap.height) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    bitmap = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888)
                    cacheBitmap = bitmap
                }

                // The paint is created lazily on the first drawn frame and reused after that.
                if (paint == null)
                {
                    paint = Paint()
                    canvas.drawPaint(paint)
                    paint!!.color = ContextCompat.getColor(this, R.color.colorPrimary)
                    paint!!.textSize = 36f
                }

                // matToBitmap needs a bitmap of the Mat's exact size, which the reallocation above
                // makes sure of.
                Utils.matToBitmap(result, bitmap!!)
                canvas.drawBitmap(bitmap, null, RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), null)
                canvas.drawText(resources.getString(R.string.calculating_ratio), canvas.width / 2f - 150, canvas.height.toFloat() - 10, paint)
                findViewById<TextureView>(R.id.camera_overlay).unlockCanvasAndPost(canvas)
            }

            // Frees the result Mat for each frame, whether or not it was drawn.
            result.release()
        }
    }

    /**
     * Returns to the detector either an empty list for a rejected frame or eight landmark points
     * in a fixed order: ring tip, ring middle, index base, index next base, index tip, index
     * middle, ring base, ring next base.
     */
    override fun handDetectorProcessedNewFrame(detector: HandDetector, imageName: String?, fingerTips: List<Point>, defects: List<Point>, contour: List<Point>): List<Point> {
        // At least five tips and five defects in equal numbers are needed, since sorted positions
        // up to 4 are read.
        if (fingerTips.size >= 5 && defects.size >= 5 && fingerTips.size == defects.size) {
            if (finalCount > 0 && experimentVersion && imageName != null) {
                finalCount -= 1
                return ArrayList()
            }

            // Sorted by descending x, so for the left hand tip position 2 is the ring finger and
            // position 4 the index; for example, tips at x 500, 400, 300, 200, 100 give a ring tip
            // at 300 and an index tip at 100. The right hand swaps these.
            val fingerTipsSorted = fingerTips.sortedByDescending { it.x }
            val defectsSorted = defects.sortedByDescending { it.x }

            var ringFingerTip: Point = fingerTipsSorted[2]
            var ringFingerBase: Point = defectsSorted[1]
            var nextRingFingerBase: Point = defectsSorted[0]

            var indexFingerTip: Point = fingerTipsSorted[4]
            var indexFingerBase: Point = defectsSorted[2]
            var indexFingerNextBase: Point = defectsSorted[3]

            if (hand != HandDetector.LEFT_HAND) {
                ringFingerTip = fingerTipsSorted[4]
                ringFingerBase = defectsSorted[2]
                nextRingFingerBase = defectsSorted[3]

                indexFingerTip = fingerTipsSorted[2]
                indexFingerBase = defectsSorted[1]
                indexFingerNextBase = defectsSorted[0]
            }

            var ringFingerTipDistance = Double.MAX_VALUE
            var ringFingerTipApproxIndex = -1
            var indexFingerTipDistance = Double.MAX_VALUE
            var indexFingerTipApproxIndex = -1
            // Each tip snaps to the nearest contour point at or above it (y not greater); distance
            // > 0 skips a point equal to the tip, and the snap is applied only when that point
            // lies within 20 pixels.
            for ((index, point) in contour.withIndex()) {
                if (point.y <= ringFingerTip.y) {
                    val distance = Math.sqrt(Math.pow(point.x - ringFingerTip.x, 2.0) + Math.pow(point.y - ringFingerTip.y, 2.0))
                    if (distance < ringFingerTipDistance && distance > 0)
                    {
                        ringFingerTipDistance = distance
                        ringFingerTipApproxIndex = index
                    }
                }

                if (point.y <= indexFingerTip.y)
                {
                    val distance = Math.sqrt(Math.pow(point.x - indexFingerTip.x, 2.0) + Math.pow(point.y - indexFingerTip.y, 2.0))
                    if (distance < indexFingerTipDistance && distance > 0)
                    {
                        indexFingerTipDistance = distance
                        indexFingerTipApproxIndex = index
                    }
                }
            }

            if (ringFingerTipApproxIndex != -1 && ringFingerTipDistance < 20) {
                ringFingerTip = contour[ringFingerTipApproxIndex]
            }

            if (indexFingerTipApproxIndex != -1 && indexFingerTipDistance < 20)
            {
                indexFingerTip = contour[indexFingerTipApproxIndex]
            }

            // Width between the two defects around the ring finger; it is the target gap when the
            // index finger's second base point is moved.
            val ringFingerDistance = Math.sqrt(Math.pow(nextRingFingerBase.x - ringFingerBase.x, 2.0) + Math.pow(nextRingFingerBase.y - ringFingerBase.y, 2.0))

            indexFingerNextBase = readjustNextIndexDefect(indexFingerNextBase,
                    indexFingerBase,
                    indexFingerTip,
                    ringFingerDistance)

            val ringFingersDistance = Math.sqrt(Math.pow(ringFingerBase.x - indexFingerBase.x, 2.0) + Math.pow(ringFingerBase.y - indexFingerBase.y, 2.0))

            val tipsDistance = Math.sqrt(Math.pow(ringFingerTip.x - indexFingerTip.x, 2.0) + Math.pow(ringFingerTip.y - indexFingerTip.y, 2.0))

            // Rejects frames where the tips are no farther apart than the bases, e.g. bases 120 px
            // apart and tips 100 px apart.
            if (tipsDistance <= ringFingersDistance) {
                return ArrayList()
            }

            val (ringFingerLength, ringFingerMiddlePt) = calculateFingerLength(ringFingerTip, ringFingerBase, nextRingFingerBase, contour)
            val (indexFingerLength, indexFingerMiddlePt) = calculateFingerLength(indexFingerTip, indexFingerBase, indexFingerNextBase, contour)

            if (ringFingerLength == -1.0 || indexFingerLength == -1.0) {
                return ArrayList()
            }

            //modify values to prevent abnormal values
            val testRatio = indexFingerLength / ringFingerLength
            if (testRatio <= 0.7 || testRatio >= 1.25) { //check how atypical is the ratio
                return ArrayList()
            } else {
                indicesMeasurements.add(indexFingerLength)
                ringsMeasurements.add(ringFingerLength)
            }

            // Finishes after detectionSamples accepted samples (100 by default), or earlier when
            // forced.
            if (indicesMeasurements.size >= detectionSamples || forceFinishDetection) {
                // The second element of the triple is a standard deviation, not a variance.
                val (avgIndexRawFinger, indexVariance, _) = approximateValue(indicesMeasurements)
                val (avgRingRawFinger, ringVariance, _) = approximateValue(ringsMeasurements)

                val ratios = ArrayList<Double>()
                for (i in 0 until indicesMeasurements.size) {
                    ratios.add(indicesMeasurements[i] / ringsMeasurements[i])
                }
                // In the forced path the result is the ratio of the trimmed mean lengths, and the
                // sample lists are not cleared.
                val avgDigit = avgIndexRawFinger / avgRingRawFinger

                if (forceFinishDetection) {
                    if (experimentVersion) {
                        safeRun {
                            didFinishCalculating(avgDigit, 0.0, ratios, imageName) //register measure
                        }
                    } else {
                        safeRun {
                            // Outside experiment mode the user confirms: OK saves the measure,
                            // Cancel closes the screen.
                            val dialog = AlertDialog.Builder(this)
                            dialog.setTitle(R.string.dialog_save_digitratio)
                            dialog.setPositiveButton(android.R.string.ok) { _, _ ->
                                didFinishCalculating(avgDigit, 0.0, ratios, imageName)
                            }
                            dialog.setNegativeButton(android.R.string.cancel) { _, _ ->
                                finish() //otherwise stop preview
                            }

                            dialog.show()
                        }
                    }

                    return listOf(ringFingerTip, ringFingerMiddlePt, indexFingerBase, indexFingerNextBase, indexFingerTip, indexFingerMiddlePt, ringFingerBase, nextRingFingerBase)
                }

                // Adds each finger's spread relative to its mean; for example, an index spread of
                // 2 over a mean of 80 gives 0.025, a ring spread of 3 over 100 gives 0.03, and the
                // error is 0.055.
                val error =  indexVariance / avgIndexRawFinger + ringVariance / avgRingRawFinger
                // The saved ratio is the trimmed mean of the per-frame ratios, not the ratio of
                // the mean lengths.
                val (digit_only, _, _) = approximateValue(ratios)
                // Copies, so the lists can be cleared now, on the frame thread: safeRun may post this
                // block to a later turn, and frames arriving before it runs start a new measure.
                val indices = ArrayList(indicesMeasurements)
                val rings = ArrayList(ringsMeasurements)
                finalCount = 10
                indicesMeasurements.clear()
                ringsMeasurements.clear()

                safeRun {
                    didFinishCalculating(digit_only, error, ratios, imageName, indices, rings) //register measure
                }
            }

            return listOf(ringFingerTip, ringFingerMiddlePt, indexFingerBase, indexFingerNextBase, indexFingerTip, indexFingerMiddlePt, ringFingerBase, nextRingFingerBase)
        }

        return ArrayList()
    }

    /**
     * Computes the mean and population variance, then keeps the values within two standard
     * deviations. If more than 60% of them survive, it uses instead the sorted set with 20% cut
     * from each end. For example, with 100 values of which 95 lie within 2σ, the lowest 20 and
     * highest 20 are dropped and 60 remain; if only 50 lay within 2σ, those 50 would be used. It
     * returns the mean of the final set, its spread measured around the first mean, and the set
     * itself. An empty list gives NaN, but callers pass lists with at least one entry.
     */
    private fun approximateValue(dataSet: List<Double>): Triple<Double, Double, List<Double>> {
        val avg = dataSet.sum() / dataSet.size
        val variance = dataSet.map {
            Math.pow((it - avg), 2.0)
        }.sum() / dataSet.size //the variance
        val standardDeviation = Math.sqrt(variance)
        val range = standardDeviation * 2

        val newDataSet = dataSet.sorted().filter {
            (it >= avg - range && it <= avg + range)
        }

        var finalDataSet = newDataSet
        val percentage = 0.2

        val aux = (dataSet.size * percentage).toInt()
        if (newDataSet.size > ((1 - 2 * percentage) * dataSet.size).toInt()) { //20% removed for each side
            finalDataSet = dataSet.sorted()
            finalDataSet = finalDataSet.drop(aux)
            finalDataSet = finalDataSet.dropLast(aux)
        }

        val newAvg = finalDataSet.sum() / finalDataSet.size
        val newVariance = finalDataSet.map { Math.pow((it - avg), 2.0) }.sum() / finalDataSet.size
        val newStandardDeviation = Math.sqrt(newVariance)

        return Triple(newAvg, newStandardDeviation, finalDataSet)
    }

    /**
     * Length runs from the tip to the midpoint of the two base points; for example, base (100,200)
     * and next base (140,220) give a midpoint of (120,210). The result is never negative.
     */
    private fun calculateFingerLength(tip: Point, base: Point, nextBase: Point, contour: List<Point>): Pair<Double, Point> {
        val middlePt = Point()
        middlePt.x = (nextBase.x - base.x) / 2
        middlePt.y = (nextBase.y - base.y) / 2

        middlePt.x += base.x
        middlePt.y += base.y

        val distance = Math.sqrt(Math.pow(tip.x - middlePt.x, 2.0) + Math.pow(tip.y - middlePt.y, 2.0))

        return Pair(distance, middlePt)
    }

    /**
     * Works on a copy, so the caller's point is left as it was. Each do-while moves at least one
     * pixel and stops after 200 steps at most. The x direction is fixed by comparing the tip with
     * the original point, not with the moving copy.
     */
    private fun readjustNextIndexDefect(nextIndexBase: Point, indexBase: Point, indexTip: Point, ringFingerDistance: Double): Point {
        val finalNextIndexBase = Point()
        finalNextIndexBase.x = nextIndexBase.x
        finalNextIndexBase.y = nextIndexBase.y

        val distance = Math.sqrt(Math.pow(indexTip.x - indexBase.x, 2.0) + Math.pow(indexTip.y - indexBase.y, 2.0))
        var iteration = 0
        val maxIterations = 200

        var currentDistance = 0.0
        do {
            // Steps x one pixel toward the tip's side until the horizontal gap to indexBase is no
            // more than ringFingerDistance.
            if (indexTip.x > nextIndexBase.x) {
                finalNextIndexBase.x += 1.0
            } else {
                finalNextIndexBase.x -= 1.0
            }

            currentDistance = Math.abs(indexBase.x - finalNextIndexBase.x)

            iteration += 1
        } while (currentDistance > ringFingerDistance && iteration < maxIterations)

        // Moves the point up one pixel at a time until it is no farther from the tip than the base
        // is. For example, with base (100,300) and tip (90,100) the limit is about 200.25 pixels.
        iteration = 0
        do {
            finalNextIndexBase.y -= 1.0

            currentDistance = Math.sqrt(Math.pow(indexTip.x - finalNextIndexBase.x, 2.0) + Math.pow(indexTip.y - finalNextIndexBase.y, 2.0))

            iteration += 1
        } while (currentDistance > distance && iteration < maxIterations)

        return finalNextIndexBase
    }

    /**
     * Returns the point that lies, from firstCoordinate, at the same distance as the two given
     * points, in the direction of angle in radians; with angle 0 it is shifted only along x.
     */
    private fun thirdCoordinate(firstCoordinate: Point, secondCoordinate: Point, angle: Double): Point {
        val distance = Math.sqrt(Math.pow(firstCoordinate.y - secondCoordinate.y, 2.0) + Math.pow(firstCoordinate.x - secondCoordinate.x, 2.0))

        val diffX = cos(angle) * distance
        val diffY = sin(angle) * distance

        val fingerPoint = Point()
        fingerPoint.x = firstCoordinate.x + diffX
        fingerPoint.y = firstCoordinate.y + diffY

        return fingerPoint
    }

    /**
     * Always reached on the main thread, through safeRun or the dialog button.
     */
    private fun didFinishCalculating(digitRatio: Double, error: Double, rawValues: List<Double>, imageName: String?, indicesValues: List<Double> = ArrayList(), ringsValues: List<Double> = ArrayList()) {
        if (imageName == null) {
            User.current?.name
        }

        // Clearing the cached bitmap makes the next frame reallocate it and wipe the overlay.
        cacheBitmap = null
        frameCounter = 0

        addMeasure(digitRatio, error, hand, rawValues, indicesValues, ringsValues) //register measure
    }

    /**
     * Wraps every raw, index and ring value in its own DigitRatioValue; any hand value other than
     * LEFT_HAND is stored as RIGHT.
     */
    private fun addMeasure(ratio: Double, error: Double, handType: Int, rawValues: List<Double>, indicesValues: List<Double>, ringsValues: List<Double>, completion: (() -> Void)? = null) {
        val dr = DigitRatio()
        dr.creationDate = Date()
        dr.value = ratio
        dr.error = error
        dr.handType = if (handType == HandDetector.LEFT_HAND) { DigitRatio.HandType.LEFT } else {DigitRatio.HandType.RIGHT}
        rawValues.forEach {
            val value = DigitRatioValue()
            value.value = it
            dr.rawValues.add(value)
        }

        indicesValues.forEach {
            val value = DigitRatioValue()
            value.value = it
            dr.indicesValues.add(value)
        }

        ringsValues.forEach {
            val value = DigitRatioValue()
            value.value = it
            dr.ringsValues.add(value)
        }

        // Inserts the measure and puts it first in the current user's list in one transaction, so
        // the newest measure comes first; the JSON export also runs inside that transaction.
        realm.executeTransaction {
            realm.insert(dr)
            User.current?.measures?.add(0, dr)

            completion?.invoke()

            User.current?.saveLastMeasureToJSONInDocuments(this)
        }

        // The screen closes itself only for users with a server ID, 2 seconds after the send is
        // started. With no current user the measure is stored on its own.
        if ((User.current?.serverID ?: 0) > 0) {
            ServiceManager.sendMeasure(User.current!!, dr, this)

            // Handler() binds to the calling thread's looper, which here is the main thread, so
            // finish runs there.
            Handler().postDelayed({
                finish()
            }, 2000)
        }
    }

    /**
     * Views, dialogs and the Realm instance opened in onCreate belong to the main thread, so the
     * block runs inline there and is posted to the main looper from the camera's frame thread.
     */
    private fun safeRun(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper())
            block()
        else Handler(Looper.getMainLooper()).post { block() }
    }
}
