/*
 * Helpers shared by the tests. They reset the app's stored state, store users and measures as the
 * app would, collect the texts a screen shows, wait on the main looper for replies from other
 * threads, keep one API server for the whole run and draw a synthetic camera frame of a hand. Api
 * has to be touched before the app reads its root URL, and resetStore does this first in each
 * test's setup.
 */
package es.jalbelor.digitratio

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apistub.ApiServer
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.DigitRatioValue
import es.jalbelor.digitratio.models.User
import io.fotoapparat.parameter.Size
import io.fotoapparat.preview.Frame
import io.realm.Realm
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

/**
 * Empties the in-memory store and forgets the current user, as a new start of the app would; the
 * API stand-in is up before the app first reads ROOT_URL.
 */
fun resetStore() {
    // Only the read matters: the object's first use starts the server and sets the root URL
    // property.
    Api.server
    // The Realm's private objects list is reached by reflection, and clearing it drops every user
    // and measure that an earlier test stored.
    val field = Realm::class.java.getDeclaredField("objects").apply { isAccessible = true }
    (field.get(Realm.getDefaultInstance()) as MutableList<*>).clear()
    // User.current lives apart from the stored objects, so it is cleared separately.
    User.current = null
}

/** What MainActivity asks for when a user exists, granted beforehand. */
fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** Stores a user the way UserActivity does. */
fun storeUser(name: String, current: Boolean = true, serverID: Int = 0): User {
    // countryCode holds the country's name, which the users tab shows as it is. Tests treat
    // serverID 0 as a user whose profile the server has not yet acknowledged.
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    val user = realm.createObject(User::class.java)
    user.uuid = UUID.randomUUID().toString()
    user.name = name
    user.yearOfBirth = 1990
    user.gender = User.Gender.FEMALE
    user.countryCode = "Spain"
    user.isCurrent = current
    user.serverID = serverID
    realm.commitTransaction()
    return user
}

/** Adds a measure to the user's list, newest first, the way the detector does. */
fun User.addMeasure(value: Double, hand: DigitRatio.HandType, date: Date = Date(),
                    raw: List<Double> = listOf(), indices: List<Double> = listOf(), rings: List<Double> = listOf()): DigitRatio {
    // The measure is inserted into the store and put at index 0, so user.measures runs newest
    // first, which is what the home screen's "last" values expect.
    val measure = DigitRatio()
    measure.value = value
    measure.handType = hand
    measure.creationDate = date
    // Each list becomes separate DigitRatioValue entries. The CSV export writes one row per raw
    // value, with the indices as 2D and the rings as 4D.
    raw.forEach { measure.rawValues.add(DigitRatioValue().apply { this.value = it }) }
    indices.forEach { measure.indicesValues.add(DigitRatioValue().apply { this.value = it }) }
    rings.forEach { measure.ringsValues.add(DigitRatioValue().apply { this.value = it }) }
    Realm.getDefaultInstance().insert(measure)
    measures.add(0, measure)
    return measure
}

/** The texts of the text views and buttons shown under the view. */
fun shownTexts(view: View): List<String> = when {
    // isShown is false when the view or any of its ancestors is hidden, so a hidden subtree adds
    // nothing. Buttons and edit texts are TextViews, so they count too. Children are visited depth
    // first in order, and empty texts are kept.
    !view.isShown -> listOf()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> listOf()
}

/** Runs the main looper until the condition holds, for replies that come from another thread. */
fun idleUntil(condition: () -> Boolean) {
    // The time limit is checked before each round, so a condition that never holds fails with
    // "timed out" after about ten seconds.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The API stand-in, started once for the test run; ROOT_URL is read once, so it keeps its port. */
object Api {
    /**
     * This is a var so that a test which stops the server can start a new one on the same port.
     */
    var server: ApiServer = ApiServer().start()

    init {
        // The property initializer above runs first, so server.url already exists when the
        // property is set.
        System.setProperty("digitratio.rootUrl", server.url)
    }
}

const val FRAME_WIDTH = 640
const val FRAME_HEIGHT = 480

/**
 * A camera frame in NV21: a hand in the detector's skin band on a dark ground, five fingers apart,
 * the thumb out to the left above a notch in the palm. OpenCV must be loaded.
 */
fun handFrame(withHand: Boolean = true): Frame {
    val dark = Scalar(20.0, 20.0, 20.0)
    // A Mat of 480 rows by 640 columns with three 8-bit channels, filled with the dark colour.
    val rgb = Mat(FRAME_HEIGHT, FRAME_WIDTH, CvType.CV_8UC3, dark)
    if (withHand) {
        val skin = Scalar(230.0, 150.0, 100.0)
        // A thickness of -1 fills the palm rectangle.
        Imgproc.rectangle(rgb, Point(200.0, 250.0), Point(440.0, 420.0), skin, -1)
        listOf(215.0 to 120.0, 262.0 to 255.0, 320.0 to 320.0, 378.0 to 385.0, 425.0 to 470.0).forEachIndexed { finger, (base, tip) ->
            Imgproc.line(rgb, Point(base, 250.0), Point(tip, doubleArrayOf(220.0, 100.0, 70.0, 100.0, 150.0)[finger]), skin, 34)
        }
        // The dark triangle cuts into the palm's left side between y 270 and y 410, reaching in as
        // far as x 300.
        Imgproc.fillConvexPoly(rgb, MatOfPoint(Point(199.0, 270.0), Point(300.0, 340.0), Point(199.0, 410.0)), dark)
    }
    val yuv = Mat()
    Imgproc.cvtColor(rgb, yuv, Imgproc.COLOR_RGB2YUV_I420)
    // I420 uses 12 bits per pixel: 640 x 480 x 3 / 2 = 460800 bytes, made of the Y plane followed
    // by two quarter-size chroma planes.
    val i420 = ByteArray(FRAME_WIDTH * FRAME_HEIGHT * 3 / 2)
    yuv.get(0, 0, i420)
    // I420 keeps the U plane, then the V plane; NV21 interleaves them as V, U.
    val nv21 = i420.copyOf()
    val luma = FRAME_WIDTH * FRAME_HEIGHT
    val quarter = luma / 4
    // With luma 307200 and quarter 76800, i = 0 copies V[0] from index 384000 into 307200 and U[0]
    // from index 307200 into 307201.
    for (i in 0 until quarter) {
        nv21[luma + 2 * i] = i420[luma + quarter + i]
        nv21[luma + 2 * i + 1] = i420[luma + i]
    }
    // The third argument is the rotation, 0 here, so the detector sees the frame as it was drawn.
    return Frame(Size(FRAME_WIDTH, FRAME_HEIGHT), nv21, 0)
}
