package es.jalbelor.digitratio

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @Test
    fun withNoUserTheWelcomeScreenOpensAndBeginOpensUserActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val welcomeIntent = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcomeIntent.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        welcome.findViewById<Button>(R.id.button_begin).performClick()
        assertEquals(UserActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }
}
