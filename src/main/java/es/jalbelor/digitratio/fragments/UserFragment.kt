package es.jalbelor.digitratio.fragments

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.UserListActivity
import es.jalbelor.digitratio.models.User

import io.realm.Realm

import java.util.Collections
import java.util.Locale

/**
 * Fragment that shows the details of the selected user, or empty inputs when there is none.
 */
class UserFragment : Fragment() {

    /**
     * Reference to the current user, if we are showing an existing user.
     */
    private var user : User? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    /**
     * getView() returns the layout from onCreateView only after that method has returned, so the
     * lookups below must happen here rather than while inflating.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Recover the arguments of this fragment and search for the identifier of an existing user.
        if (arguments?.containsKey("user") == true) {
            // We've found the identifer, so we try to recover it from the database.
            val userId = arguments?.getString("user")

            // Open a new transaction in the database to request for the user details.
            val realm = Realm.getDefaultInstance()
            // The read runs inside a write transaction, which is committed as soon as the first
            // match has been taken.
            realm.beginTransaction()
            val query = realm.where(User::class.java)
            // Matches the "uuid" field against the "user" argument; if no row matches, firstOrNull
            // leaves user null and the inputs below stay editable and empty.
            val result = query.equalTo("uuid", userId).findAll()

            // Get the result of this query. If there is no user stored, then keep the default null
            // value.
            user = result.firstOrNull()

            // End this transaction to unlock the database.
            realm.commitTransaction()

            // Hide the three user text labels.
            getView()?.findViewById<TextView>(R.id.user_first_text)!!.visibility = View.GONE
            // The labels are hidden whenever a "user" argument is passed, even if no stored user
            // matched it.
            getView()?.findViewById<TextView>(R.id.user_second_text)!!.visibility = View.GONE
            getView()?.findViewById<TextView>(R.id.user_third_text)!!.visibility = View.GONE
        }


        // Get all the available countries by parsing all the available locales.
        val locales = Locale.getAvailableLocales()
        val countriesList = ArrayList<String>()

        // Many locales share a country, and language-only locales have an empty display country,
        // so each country name is added once and empty names are skipped.
        for (locale in locales) {
            val country = locale.displayCountry
            if (country.isNotEmpty() && !countriesList.contains(country)) {
                countriesList.add(country)
            }
        }

        // Sort alphabetically the list of countries, but add in first place the current country by
        // comparing to the default locale.
        Collections.sort(countriesList, String.CASE_INSENSITIVE_ORDER)
        // Collections.sort is stable, so this second pass runs over the case-insensitive order
        // produced above.
        Collections.sort(countriesList, Comparator<String> { o1, o2 ->
            if (o1 == o2) 0 else if (o1 == Locale.getDefault().displayCountry) -1
            else if (o2 == Locale.getDefault().displayCountry) 1 else String.CASE_INSENSITIVE_ORDER.compare(o1, o2)
        })

        // Connect the previous computed list of countries to the spinner component.
        val spinner = view.findViewById<Spinner>(R.id.input_country)
        // Spinner positions equal indices in countriesList, and the country selection below
        // depends on that.
        spinner?.adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, countriesList)

        // Connect the array with the list of possible genders to its corresponding spinner
        // component.
        val genders = resources.getStringArray(R.array.genders)
        val gender = view.findViewById<Spinner>(R.id.input_gender)
        // Positions follow the order of R.array.genders; the gender mapping below expects male at
        // 0, female at 1 and anything else at 2.
        gender?.adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, genders)

        // If we have recovered a user then display its details to the user.
        if (user != null) {

            // Show the button that allows to change the currently selected user for another one.
            view.findViewById<LinearLayout>(R.id.change_user_button_layout)!!.visibility =
                    View.VISIBLE
            // Opening UserListActivity pauses this fragment, so onPause runs first.
            view.findViewById<Button>(R.id.change_user_button)!!.setOnClickListener {
                val intent = Intent(requireContext(), UserListActivity::class.java)
                startActivity(intent)
            }

            // Set the TextInputEditText corresponding to the name of the user as disabled with its
            // value set to the user's name.
            val userName = view.findViewById<TextInputEditText>(R.id.input_user_name)
            userName?.setText(user!!.name)
            // An existing user is shown read-only; the name and the spinners are disabled in the
            // same way.
            userName?.isEnabled = false

            // Set the gender spinner to the corresponding value of the user.
            val option = if (user!!.gender == User.Gender.MALE) 0 else
                when (user!!.gender) {
                    // Any gender other than MALE or FEMALE maps to position 2.
                    User.Gender.FEMALE -> 1
                    else -> 2
                }
            // Passing false selects the item without animating the change.
            gender?.setSelection(option, false)
            gender?.isEnabled = false

            // Set the TextInputEditText corresponding to the year of birth of the user as disabled
            // with its value set to the user's year of birth.
            val yearOfBirth = view.findViewById<TextInputEditText>(R.id.input_year_birth)
            yearOfBirth?.setText(user!!.yearOfBirth.toString())
            yearOfBirth?.isEnabled = false

            // Locate the position of the user's country code in the list of countries and set that
            // index as the selected element of the country spinner.
            spinner?.setSelection(countriesList.indexOf(user!!.countryCode), false)
            spinner?.isEnabled = false
        }
    }

    override fun onPause() {
        super.onPause()

        // Runs every time the fragment leaves the foreground, not only when it is closed.
        saveUser()
    }

    private fun saveUser() {
        if (user != null) {
        }
    }
}
