/*
 * Follows the chain of screens that starts from the launch intent. Each screen is built and given
 * about two seconds of main-looper idling, so that replies from other threads land before it is
 * printed. The next screen is the first started intent that names a component. Intents without a
 * component, such as permission requests, are only printed, and the run ends when a screen starts
 * nothing that has a component.
 */
package es.jalbelor.digitratio

import android.app.Activity
import android.os.Looper
import es.jalbelor.digitratio.models.User
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, as a launcher does: the API stand-in listens on
 * loopback and ROOT_URL points at it, then the manifest's launcher activity starts, and each screen
 * that it opens after it. Prints every screen with the texts it shows, and its last toast.
 * -Dstart.user=NAME first stores a current user of that name. Not part of the test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Reading Api.server starts the server and sets the root URL property before any screen
        // can read it.
        val server = Api.server
        // storeUser makes the new user current and gives it serverID 0.
        System.getProperty("start.user")?.let { storeUser(it) }

        val context = RuntimeEnvironment.getApplication()
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        while (intent != null) {
            val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("== ${screen.simpleName}")
            shownTexts(activity.window.decorView).filter { it.isNotEmpty() }.forEach { println("  $it") }
            ShadowToast.getTextOfLatestToast()?.let { println("  last toast: $it") }
            User.current?.let { println("  current user: ${it.name}, server id ${it.serverID}") }
            // generateSequence drains the recorded starts in order until one comes back null.
            // onEach prints the intents without a component as firstOrNull passes over them, and
            // firstOrNull stops at the first intent that has one.
            intent = generateSequence { shadowOf(activity).nextStartedActivity }
                    .onEach { if (it.component == null) println("  asks: ${it.action} ${it.getStringArrayExtra(PERMISSIONS)?.toList()}") }
                    .firstOrNull { it.component != null }
        }
        server.stop()
    }

    private companion object {
        const val PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }
}
