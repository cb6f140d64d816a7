/*
 * Loads activity_digit_ratio_list and acts as DigitRatioListFragment's interaction listener,
 * though a DigitRatio picked from the list triggers no action here.
 */
package es.jalbelor.digitratio

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import es.jalbelor.digitratio.fragments.DigitRatioListFragment
import es.jalbelor.digitratio.models.DigitRatio

class DigitRatioListActivity : AppCompatActivity(), DigitRatioListFragment.OnListFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_digit_ratio_list)
    }

    override fun onListFragmentInteraction(item: DigitRatio) {

    }
}
