/*
 * Walks through the first start with no stored user. MainActivity forwards to WelcomeActivity,
 * whose Begin button opens the user form and whose More button opens the about screen, which shows
 * the about text. Each step builds the next activity from the intent that the previous one
 * recorded as started.
 */
package es.jalbelor.digitratio

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {

    @Before
    fun setUp() = resetStore()

    @Test
    fun withNoUserTheWelcomeScreenOpensWhereBeginAndMoreLeadOn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // resetStore left no current user, so the first thing MainActivity starts is the welcome
        // screen.
        val welcomeIntent = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcomeIntent.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        welcome.findViewById<Button>(R.id.button_begin).performClick()
        assertEquals(UserActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)

        welcome.findViewById<Button>(R.id.button_more).performClick()
        val aboutIntent = shadowOf(welcome).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, aboutIntent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        assertTrue(about.getString(R.string.about_text) in shownTexts(about.window.decorView))
    }
}
