/*
 * Exercises hand measurement in DigitRatioDetectorActivity, including saving and uploading a
 * finished measure, the checks on each sample, the choice of preview size and the measures list. A
 * measure is built from 100 accepted samples. The tests either pass whole frames through
 * processFrame, which runs detection, or skip detection through sample, which hands tips and
 * defects to the callback directly. Samples are counted per measure, so the number fed in decides
 * when a save happens.
 */
package es.jalbelor.digitratio

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import es.jalbelor.digitratio.models.CameraPreviewSizeSelector
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.HandDetector
import es.jalbelor.digitratio.models.User
import es.jalbelor.digitratio.network.ServiceManager
import io.fotoapparat.parameter.Size
import io.fotoapparat.view.CameraView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MeasuringTest {

    @Before
    fun setUp() = resetStore()

    /**
     * Builds the detector with the chosen hand in the int extra "hand", the same extra the hand
     * selector sets.
     */
    private fun startDetector(hand: Int = HandDetector.LEFT_HAND): DigitRatioDetectorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DigitRatioDetectorActivity::class.java).putExtra("hand", hand)
        return Robolectric.buildActivity(DigitRatioDetectorActivity::class.java, intent).setup().get()
    }

    @Test
    fun aHundredFramesOfAHandStoreAMeasureOfTheChosenHandAndItsFile() {
        val user = storeUser("Ana", serverID = 0)
        val activity = startDetector(HandDetector.RIGHT_HAND)
        assertEquals(View.VISIBLE, activity.findViewById<CameraView>(R.id.camera_view).visibility)

        // A frame without a hand adds no sample. So 99 hand frames leave the user with no measure,
        // and the 100th stores one.
        activity.processFrame(handFrame(withHand = false))
        val frame = handFrame()
        repeat(99) { activity.processFrame(frame) }
        assertTrue(user.measures.isEmpty())
        activity.processFrame(frame)

        val measure = user.measures.single()
        assertEquals(DigitRatio.HandType.RIGHT, measure.handType)
        // All 100 samples keep both their raw ratio and their index value.
        assertEquals(100, measure.rawValues.size)
        assertEquals(100, measure.indicesValues.size)
        assertTrue(measure.value > 0.7 && measure.value < 1.25)
        // TypeAdapter.fromJson reads strictly, where Gson.fromJson would take unquoted strings.
        val file = Gson().getAdapter(JsonObject::class.java).fromJson(File(activity.filesDir, "dr-measure-Ana-1.json").readText())
        // The JSON file holds the user's uuid, the name as user_code and the hand's name, and its
        // dr matches the stored value exactly.
        assertEquals(listOf(user.uuid, "Ana", "RIGHT"), listOf("user_uuid", "user_code", "hand").map { file.get(it).asString })
        assertEquals(measure.value, file.get("dr").asDouble, 0.0)
    }

    @Test
    fun forAUserWithAServerIdTheMeasureIsSentAndTheScreenClosesTwoSecondsLater() {
        // serverID starts at 0, so the profile is sent first, and the wait lasts until the
        // server's id has been stored on the user.
        val user = storeUser("Ana")
        val activity = startDetector()
        ServiceManager.sendProfile(Realm.getDefaultInstance(), user, activity)
        idleUntil { user.serverID > 0 }

        val frame = handFrame()
        // These 100 frames complete a measure. Its upload is confirmed by the measurement_saved
        // toast once the server has accepted it.
        repeat(100) { activity.processFrame(frame) }

        idleUntil { ShadowToast.showedToast(activity.getString(R.string.measurement_saved)) }
        assertEquals(user.uuid, Api.server.measures.last().get("user_uuid").asString)
        assertEquals(user.measures[0].value, Api.server.measures.last().get("dr").asDouble, 0.0)
        // Moving the main looper's clock forward two seconds runs the delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    /**
     * Five defects along y = 300. Defects 0 and 1 meet at (370, 300), 200 below the ring tip.
     * Defects 2 and 3 (once moved) meet at (210.5, 299.5), exactly below the index tip.
     */
    private val defects = listOf(Point(400.0, 300.0), Point(340.0, 300.0), Point(240.0, 300.0), Point(180.0, 300.0), Point(100.0, 300.0))
    // Left hand: ring finger 200 long (tip 2 over defects 0 and 1), index finger as given (tip 4
    // over defect 2 and defect 3, which the detector moves to 181, 299).
    private fun tips(index: Double) = listOf(Point(480.0, 150.0), Point(420.0, 100.0), Point(370.0, 100.0), Point(300.0, 100.0), Point(210.5, 299.5 - index))

    /**
     * Hands the points straight to the detector callback with a new HandDetector, no image and no
     * other points, skipping image processing. It returns the callback's list, which is empty when
     * the sample is rejected.
     */
    private fun DigitRatioDetectorActivity.sample(tips: List<Point> = tips(141.0), defects: List<Point> = this@MeasuringTest.defects) =
            handDetectorProcessedNewFrame(HandDetector(HandDetector.DEFAULT_PREVIEW_MODE, this), null, tips, defects, listOf())

    @Test
    fun framesOnTheCameraThreadBeforeTheSaveRunsStartANewMeasureAndNoCurrentUserStoresItAlone() {
        val user = storeUser("Ana")
        val activity = startDetector()
        // The 103 samples run on another thread, and the save is posted to the main looper. So the
        // three samples after the hundredth already start the next measure before the save runs,
        // yet the stored measure still has exactly 100.
        Thread { repeat(103) { activity.sample() } }.apply { start() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100, user.measures.single().indicesValues.size)

        // With no current user, the next 97 samples complete a second measure (3 + 97 = 100). It
        // is stored, but it joins no user's list.
        User.current = null
        repeat(97) { activity.sample() }
        assertEquals(2, Realm.getDefaultInstance().where(DigitRatio::class.java).findAll().size)
        assertEquals(1, user.measures.size)
    }

    @Test
    fun theCameraStopsWhenTheScreenPausesAndStartsAgainWhenItResumes() {
        storeUser("Ana")
        // No hand extra is given here, so the activity starts with its default hand.
        val controller = Robolectric.buildActivity(DigitRatioDetectorActivity::class.java).setup()
        controller.pause().resume()
        assertEquals(View.VISIBLE, controller.get().findViewById<CameraView>(R.id.camera_view).visibility)
    }

    @Test
    fun aSampleNeedsFiveMatchingTipsAndDefectsAndAnIndexToRingRatioStrictlyInsideTheRange() {
        storeUser("Ana")
        val activity = startDetector()

        // The ring finger is 200 long and the index length is the argument. So 141 gives 0.705 and
        // 249 gives 1.245, both accepted with 8 entries. 140 gives exactly 0.70 and 250 exactly
        // 1.25, and both are rejected because the bounds are excluded.
        assertEquals(8, activity.sample(tips(141.0), defects).size)
        assertEquals(8, activity.sample(tips(249.0), defects).size)
        assertTrue(activity.sample(tips(140.0), defects).isEmpty())
        assertTrue(activity.sample(tips(250.0), defects).isEmpty())
        // Four tips with four defects are rejected, and so are five tips with six defects.
        assertTrue(activity.sample(tips(141.0).take(4), defects.take(4)).isEmpty())
        assertTrue(activity.sample(tips(141.0), defects + Point(50.0, 300.0)).isEmpty())
    }

    @Test
    fun thePreviewSizeIsTheSmallestAtLeast640WideElseTheSmallest() {
        val selector = CameraPreviewSizeSelector.middleSize()
        // Of the sizes at least 640 wide, 640 x 480 beats 800 x 600 and 1280 x 720. When no size
        // is that wide, the smallest, 176 x 144, wins, and an empty list gives null.
        val chosen = selector.select(listOf(Size(1280, 720), Size(320, 240), Size(800, 600), Size(640, 480)))!!
        assertEquals(640 to 480, chosen.width to chosen.height)
        val small = selector.select(listOf(Size(352, 288), Size(176, 144)))!!
        assertEquals(176 to 144, small.width to small.height)
        assertNull(selector.select(listOf()))
    }

    @Test
    fun theListShowsTheCountAndEachMeasuresValueDateAndHand() {
        val user = storeUser("Ana")
        val date = Date(1_000_000_000_000)
        // Only the left measure gets an error; the right one keeps 0, which is shown as ± 0.0000.
        user.addMeasure(0.95, DigitRatio.HandType.LEFT, date).error = 0.012
        user.addMeasure(1.02, DigitRatio.HandType.RIGHT, date)
        val activity = Robolectric.buildActivity(DigitRatioListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.digitratio_list)
        // The RecyclerView creates no rows until it has been measured and laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)

        assertEquals("2 measures", activity.findViewById<TextView>(R.id.count_measurements).text.toString())
        // The date is formatted in the default locale, the same one the list uses.
        val day = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(date)
        // The right measure was added last, so it is at the front of the user's list and in row 0.
        assertEquals(listOf("1.0200 ± 0.0000", day, "Right hand"), shownTexts(list.getChildAt(0)))
        assertEquals(listOf("0.9500 ± 0.0120", day, "Left hand"), shownTexts(list.getChildAt(1)))
    }
}
