/*
 * Drives MainActivity with a stored current user through its home screen, the launch of a hand
 * measure, the permission request and the CSV export, checking what each one shows or starts.
 * Every test except the permission one grants camera and storage through startMain, so
 * MainActivity goes straight to the home screen. Navigation is checked by reading the next started
 * activity that the shadow recorded after a click, so each call to opens consumes one recorded
 * intent.
 */
package es.jalbelor.digitratio

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.Button
import android.widget.TextView
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.HandDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetStore()

    /**
     * Permissions must be granted before the activity is built; without them, MainActivity's first
     * start is the permission request, as the permission test below shows.
     */
    private fun startMain(): MainActivity {
        grantPermissions()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the view and returns the class name of the activity it started. This throws on the
     * null check when the click started nothing or started an intent with no component.
     */
    private fun MainActivity.opens(id: Int) =
            findViewById<View>(id).performClick().let { shadowOf(this).nextStartedActivity.component!!.className }

    @Test
    fun homeShowsEachHandsLastValueAverageAndCountsAndOpensTheLists() {
        // Measures are added newest first, so the left hand's last value is 0.97 and its average
        // is (0.95 + 0.97) / 2 = 0.960. The right hand has one measure, so its last value and its
        // average are both 1.020, and the total is three.
        val user = storeUser("Ana", serverID = 1)
        user.addMeasure(0.95, DigitRatio.HandType.LEFT)
        user.addMeasure(1.02, DigitRatio.HandType.RIGHT)
        user.addMeasure(0.97, DigitRatio.HandType.LEFT)
        val main = startMain()

        assertEquals("Ana", main.text(R.id.profile_name))
        assertEquals("0.970", main.text(R.id.left_hand_last))
        assertEquals("0.960", main.text(R.id.left_hand_avg))
        assertEquals("2 measures", main.text(R.id.left_hand_avg_count))
        assertEquals("1.020", main.text(R.id.right_hand_last))
        assertEquals("1.020", main.text(R.id.right_hand_avg))
        assertEquals("1 measure", main.text(R.id.right_hand_avg_count))
        assertEquals("3 measures", main.text(R.id.button_measurements))

        assertEquals(DigitRatioListActivity::class.java.name, main.opens(R.id.button_measurements))
        assertEquals(DigitRatioListActivity::class.java.name, main.opens(R.id.button_measurements_arrow))
        assertEquals(AboutActivity::class.java.name, main.opens(R.id.about_button))
    }

    @Test
    fun theMainButtonAndTheHandsTabOpenTheHandChoiceWhichStartsTheDetectorForThatHand() {
        storeUser("Ana", serverID = 1)
        val main = startMain()
        assertEquals(HandSelectorActivity::class.java.name, main.opens(R.id.button_launch_digit_ratio))
        // Selecting the hands tab starts the hand choice without any click, so its intent is read
        // straight from the shadow.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_hands
        val selectorIntent = shadowOf(main).nextStartedActivity
        assertEquals(HandSelectorActivity::class.java.name, selectorIntent.component!!.className)

        val selector = Robolectric.buildActivity(HandSelectorActivity::class.java, selectorIntent).setup().get()
        // Each selector button must start the detector with the matching hand constant in the int
        // extra "hand"; -1 would mean that the extra is missing.
        for ((button, hand) in listOf(R.id.left_hand_selector to HandDetector.LEFT_HAND, R.id.right_hand_selector to HandDetector.RIGHT_HAND)) {
            selector.findViewById<FloatingActionButton>(button).performClick()
            val detector = shadowOf(selector).nextStartedActivity
            assertEquals(DigitRatioDetectorActivity::class.java.name, detector.component!!.className)
            assertEquals(hand, detector.getIntExtra("hand", -1))
        }
    }

    @Test
    fun withAUserAndNothingGrantedTheCameraAndStorageAreAskedForInOneRequest() {
        storeUser("Ana", serverID = 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The permission request is started for a result, and its intent carries the requested
        // permissions under the platform's extra name. A second request would appear as another
        // recorded start, so the null check proves that camera and storage are asked for together.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun exportWritesTheCsvInCreationOrderAndOffersItToAnAppThatTakesCsv() {
        val user = storeUser("Ana", serverID = 1)
        // The right measure is added first, and the earlier-dated left measure goes in front of
        // it, so the left measure becomes measure number 1 in the CSV.
        user.addMeasure(1.0, DigitRatio.HandType.RIGHT, Date(2_000_000_000_000), listOf(1.0), listOf(80.0), listOf(80.0))
        user.addMeasure(0.91, DigitRatio.HandType.LEFT, Date(1_000_000_000_000), listOf(0.9, 0.92), listOf(70.0, 71.0), listOf(78.0, 77.0))
        // Registering an activity whose filter accepts ACTION_SEND with text/csv gives the share
        // something to resolve to.
        val mailer = ComponentName("org.mail", "org.mail.Send")
        shadowOf(application.packageManager).addActivityIfNotPresent(mailer)
        shadowOf(application.packageManager).addIntentFilterForActivity(mailer, IntentFilter(Intent.ACTION_SEND, "text/csv").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val main = startMain()

        main.findViewById<Button>(R.id.button_export).performClick()

        val file = File(Environment.getExternalStorageDirectory(), "results-digitratio.csv")
        val lines = file.readLines()
        // Seven lines: one header, three sample rows (two for the left measure, one for the
        // right), the "user_profile" marker, an unchecked line and the profile row.
        assertEquals(7, lines.size)
        assertEquals("user_code; creation_date; gender; year_of_birth; country_code; device_family; device_model; model_name; " +
                "system_version; measure_date; measure_num; hand; dr_corrected; dr_mean; raw_values; 2D; 4D; 2D:4D", lines[0])
        // Dropping ten fields leaves measure_num through 2D:4D. Each sample gets its own row,
        // numbered in the raw_values column, with 2D taken from the indices list, 4D from the
        // rings list and 2D:4D from the raw list; for example, left sample 2 gives 71.0, 77.0 and
        // 0.92.
        assertEquals(listOf("1", "left", "0.91", "0.91", "1", "70.0", "78.0", "0.9"), lines[1].split("; ").drop(10))
        assertEquals(listOf("1", "left", "0.91", "0.91", "2", "71.0", "77.0", "0.92"), lines[2].split("; ").drop(10))
        assertEquals(listOf("2", "right", "1.0", "1.0", "1", "80.0", "80.0", "1.0"), lines[3].split("; ").drop(10))
        assertEquals("user_profile", lines[4])
        // Field 1 is skipped. The rest checks the name, gender, year of birth, the country (stored
        // as "Spain" but written as "ES") and the device family.
        assertEquals(listOf("Ana", "Female", "1990", "ES", "Android"), lines[6].split("; ").let { listOf(it[0]) + it.subList(2, 6) })
        assertEquals(user.uuid, lines[6].split("; ").last())

        // The file is offered through a chooser that wraps an ACTION_SEND intent whose stream is
        // the file's URI.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", share.type)
        assertEquals(Uri.fromFile(file), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aCsvFileThatCannotBeOpenedShowsTheAlert() {
        storeUser("Ana", serverID = 1)
        // A directory sitting at the CSV's path means the file cannot be opened for writing.
        File(Environment.getExternalStorageDirectory(), "results-digitratio.csv").mkdirs()
        val main = startMain()

        main.findViewById<Button>(R.id.button_export).performClick()
        // The alert is posted through the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.dialog_alert_csv), dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
