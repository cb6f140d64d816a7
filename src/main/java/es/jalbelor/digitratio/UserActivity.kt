/*
 * Collects a new user's details and stores them. The button checks the name and year fields. If
 * they pass, it creates a User with a random UUID, the creation date, the year, gender and country
 * inside a single Realm write, makes that user current and closes the screen. If they fail, it
 * only shows a warning. A UserFragment is placed in activity_user_fragment without arguments.
 */
package es.jalbelor.digitratio

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AppCompatActivity
import android.widget.Spinner

import es.jalbelor.digitratio.fragments.UserFragment
import es.jalbelor.digitratio.models.User

import io.realm.Realm

import java.util.Date
import java.util.UUID

class UserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)


        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { view ->
            if (findViewById<TextInputEditText>(R.id.input_user_name).text.toString().isNotEmpty() &&
                    findViewById<TextInputEditText>(R.id.input_year_birth).text.toString().toIntOrNull() != null) {
                // Both text fields must be filled, the year with a number. Spinners always supply
                // gender and country.
                val realm = Realm.getDefaultInstance()
                // Every field is set between beginTransaction and commitTransaction, so the user
                // is stored with all its fields in one write.
                realm.beginTransaction()
                val user = realm.createObject(User::class.java)
                user.uuid = UUID.randomUUID().toString()
                user.name = findViewById<TextInputEditText>(R.id.input_user_name).text.toString()
                user.creationDate = Date()
                // The new user becomes the only current one.
                User.makeCurrent(realm, user)
                // toInt cannot fail here because the same text already passed toIntOrNull in the
                // check above.
                user.yearOfBirth = findViewById<TextInputEditText>(R.id.input_year_birth).text.toString().toInt()


                // Spinner position 0 gives MALE, 1 gives FEMALE and any later position gives
                // OTHER, so the order of the gender entries must match this mapping.
                user.gender = if ((findViewById<Spinner>(R.id.input_gender)).selectedItemPosition == 0) User.Gender.MALE else if ((findViewById<Spinner>(R.id.input_gender)).selectedItemPosition == 1) User.Gender.FEMALE else User.Gender.OTHER

                // The country code is stored as the selected spinner item's text.
                user.countryCode = (findViewById<Spinner>(R.id.input_country)).selectedItem.toString()
                realm.commitTransaction()

                Snackbar.make(view, R.string.user_saved, Snackbar.LENGTH_LONG)
                        .setAction(R.string.save, null).show()

                finish()
            } else {
                Snackbar.make(view, R.string.all_fields_warning, Snackbar.LENGTH_LONG)
                        .setAction(R.string.save, null).show()
            }

        }

        val userFragment = UserFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.activity_user_fragment, userFragment)
        transaction.commit()

    }
}
