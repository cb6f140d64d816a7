/*
 * Covers the user screens: UserActivity's form, the read-only users tab in MainActivity and
 * UserListActivity. Each test stores its users directly, then checks what the screen shows and
 * what it stores. Afterwards there must be exactly one current user, both in the stored isCurrent
 * flags and in User.current.
 */
package es.jalbelor.digitratio

import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.Spinner
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.User
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UserScreensTest {

    @Before
    fun setUp() {
        resetStore()
        grantPermissions()
    }

    private fun storedUsers() = Realm.getDefaultInstance().where(User::class.java).findAll()

    @Test
    fun savingTheFormStoresTheOnlyCurrentUserAndAnEmptyFieldStoresNothing() {
        // Eva is already current, so saving a new user has to clear her flag.
        val eva = storeUser("Eva").also { User.current = it }
        val activity = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        val name = activity.findViewById<TextInputEditText>(R.id.input_user_name)
        val year = activity.findViewById<TextInputEditText>(R.id.input_year_birth)
        val country = activity.findViewById<Spinner>(R.id.input_country)
        // The device's country comes first, then the rest in case-insensitive order.
        val countries = (0 until country.count).map { country.getItemAtPosition(it).toString() }
        assertEquals(Locale.getDefault().displayCountry, countries[0])
        assertEquals(countries.drop(1).sortedWith(String.CASE_INSENSITIVE_ORDER), countries.drop(1))

        // Only the name is filled in, so saving shows the warning and stores nothing. The looper
        // is idled so that the warning appears before it is looked for.
        name.setText("Ana")
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.getString(R.string.all_fields_warning) in shownTexts(activity.window.decorView))
        assertEquals(listOf(eva), storedUsers())

        year.setText("1990")
        // Gender position 1 is stored as FEMALE, and the country is stored as the spinner's shown
        // text.
        activity.findViewById<Spinner>(R.id.input_gender).setSelection(1)
        country.setSelection(3)
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()

        // Identity is used because Eva is the only other stored user.
        val user = storedUsers().single { it !== eva }
        assertEquals("Ana", user.name)
        assertEquals(1990, user.yearOfBirth)
        assertEquals(User.Gender.FEMALE, user.gender)
        assertEquals(country.getItemAtPosition(3).toString(), user.countryCode)
        // Only the new user is current now; Eva's flag has been cleared.
        assertEquals(listOf(user), storedUsers().filter { it.isCurrent })
        assertEquals(user, User.current)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theUsersTabShowsTheCurrentUserReadOnlyAndOpensTheUserList() {
        // Ana is stored but not current, so only Eva may appear on the tab.
        storeUser("Ana", current = false, serverID = 3)
        storeUser("Eva", serverID = 4)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the tab swaps in the users view, which only shows after the looper has been
        // idled.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_users
        shadowOf(Looper.getMainLooper()).idle()

        val name = main.findViewById<TextInputEditText>(R.id.input_user_name)
        assertEquals("Eva", name.text.toString())
        assertFalse(name.isEnabled)
        assertEquals("1990", main.findViewById<TextInputEditText>(R.id.input_year_birth).text.toString())
        val gender = main.findViewById<Spinner>(R.id.input_gender)
        assertEquals("Female", gender.selectedItem)
        assertFalse(gender.isEnabled)
        // The stored country name is selected as it is, and the first-time text stays hidden for
        // an existing user.
        assertEquals("Spain", main.findViewById<Spinner>(R.id.input_country).selectedItem)
        assertEquals(View.GONE, main.findViewById<View>(R.id.user_first_text).visibility)

        val change = main.findViewById<Button>(R.id.change_user_button)
        assertTrue(change.isShown)
        change.performClick()
        assertEquals(UserListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theUserListShowsEachUserAndATapMakesItTheOnlyCurrentOne() {
        // The name is lower case to show that the row's initial is upper-cased while the name is
        // not.
        val ana = storeUser("ana")
        ana.addMeasure(0.95, DigitRatio.HandType.LEFT)
        ana.addMeasure(0.97, DigitRatio.HandType.LEFT)
        val eva = storeUser("Eva", current = false)
        val activity = Robolectric.buildActivity(UserListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.user_list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)

        // Each row shows the initial, the name and each hand's average to three decimals, such as
        // (0.95 + 0.97) / 2 = 0.960, or "?" for a hand with no measures.
        assertEquals(listOf("A", "ana", "Left hand: 0.960", "Right hand: ?"), shownTexts(list.getChildAt(0)))
        assertEquals(listOf("E", "Eva", "Left hand: ?", "Right hand: ?"), shownTexts(list.getChildAt(1)))

        // Tapping Eva's row moves the current flag from ana to Eva and closes the list.
        list.getChildAt(1).performClick()
        assertEquals(listOf(eva), storedUsers().filter { it.isCurrent })
        assertEquals(eva, User.current)
        assertTrue(activity.isFinishing)

        // The add button still starts UserActivity, even though the activity is already finishing.
        activity.findViewById<Button>(R.id.add_user_button).performClick()
        assertEquals(UserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
