/*
 * Checks the app's traffic with the API server through ServiceManager and MainActivity: sending a
 * new user's profile, sending a measure, and failing when nothing is listening. Each setup grants
 * the permissions so that MainActivity goes on to its start-up work. Replies arrive on other
 * threads, so every check waits for a toast through idleUntil.
 */
package es.jalbelor.digitratio

import apistub.ApiServer
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.network.ServiceManager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.URI
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    @Before
    fun setUp() {
        resetStore()
        grantPermissions()
    }

    private fun showed(id: Int) = ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id))

    @Test
    fun startingWithANewUserSendsTheProfileAndKeepsTheServersIdAndLogsNeither() {
        // OkHttp logs through java.util.logging off Android, through android.util.Log on it.
        val logged = ArrayList<String>()
        // The handler collects every message OkHttp logs under the okhttp3 logger while the
        // profile is being sent.
        val okHttpLog = Logger.getLogger("okhttp3")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        val user = storeUser("Ana")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        idleUntil { showed(R.string.profile_saved) }
        // The handler is removed before the asserts, so later tests do not log into this list.
        okHttpLog.removeHandler(handler)
        assertEquals(Api.server.ids[user.uuid], user.serverID)
        assertTrue(logged.none { "access-token" in it || user.uuid in it })
    }

    @Test
    fun aMeasureIsSavedOnlyForAUserTheServerKnows() {
        // The about screen only serves as a context for ServiceManager's toasts; it starts no
        // requests of its own.
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val known = storeUser("Ana")
        ServiceManager.sendProfile(Realm.getDefaultInstance(), known, activity)
        idleUntil { known.serverID > 0 }
        val measure = known.addMeasure(0.95, DigitRatio.HandType.LEFT)

        ServiceManager.sendMeasure(known, measure, activity)
        idleUntil { showed(R.string.measurement_saved) }

        // 9999 is an id the server never handed out, so the same measure sent for this user is
        // refused.
        ServiceManager.sendMeasure(storeUser("Eva", serverID = 9999), measure, activity)
        idleUntil { showed(R.string.error_saving_measurement) }
    }

    @Test
    fun withNoServerListeningTheErrorShowsAndTheUserStaysMarked() {
        val port = URI(Api.server.url).port
        // The port is kept so the server can come back on it afterwards, because the root URL
        // stays fixed for the whole run.
        Api.server.stop()
        try {
            val user = storeUser("Ana")
            Robolectric.buildActivity(MainActivity::class.java).setup()

            idleUntil { showed(R.string.error_saving_in_server) }
            // A failed profile send leaves -1 in serverID.
            assertEquals(-1, user.serverID)
            assertFalse(showed(R.string.profile_saved))
        } finally {
            Api.server = ApiServer(port).start()
        }
    }
}
