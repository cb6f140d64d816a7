/*
 * Shows the current user's digit-ratio measures in a RecyclerView, either as a single list or as a
 * grid depending on a column count passed through the arguments, plus a label with the measure
 * count. onCreate reads the column count. If no user is cached in User.current, it loads the Realm
 * user whose isCurrent flag is set. onViewCreated then builds the adapter from that user's
 * measures and passes it the listener captured in onAttach. The host context must implement
 * OnListFragmentInteractionListener, and onDetach clears the listener.
 */
package es.jalbelor.digitratio.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.adapters.DigitRatioRecyclerViewAdapter
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.User

import io.realm.Realm

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [DigitRatioListFragment.OnListFragmentInteractionListener] interface.
 */
class DigitRatioListFragment : Fragment() {

    /**
     * Number of grid columns; it stays 1 when no arguments are set, and a missing key in a present
     * bundle reads as 0, which still gives a linear list.
     */
    private var mColumnCount = 1

    /**
     * Host activity set in onAttach and handed to the adapter so that item interactions reach it;
     * null again after onDetach.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            mColumnCount = arguments!!.getInt(ARG_COLUMN_COUNT)
        }

        if (User.current == null) { /* Fall back to the user flagged as current */
            val realm = Realm.getDefaultInstance()
            // Only runs when nothing is cached; it takes the first user with isCurrent true and
            // leaves User.current null if there is none.
            User.current = realm.where(User::class.java).equalTo("isCurrent", true).findAll().firstOrNull()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_digitratio_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = getContext()
        when {
            // A count of one or fewer, including 0 from a missing key, gives a vertical list; a
            // count of 3, for example, gives a three-column grid.
            mColumnCount <= 1 -> requireView().findViewById<RecyclerView>(R.id.digitratio_list).layoutManager = LinearLayoutManager(context)
            else -> requireView().findViewById<RecyclerView>(R.id.digitratio_list).layoutManager = GridLayoutManager(context, mColumnCount)
        }
        // The adapter gets a copied list of the measures; this line and the count below require
        // User.current to be non-null by this point.
        requireView().findViewById<RecyclerView>(R.id.digitratio_list).adapter = DigitRatioRecyclerViewAdapter(User.current!!.measures.toList(), mListener)
        val measureText = when {
            // The singular string is used only for exactly one measure, so 0 and 2 both take the
            // plural, e.g. "2" followed by the plural text.
            User.current!!.measures.size == 1 -> getString(R.string.measure)
            else -> getString(R.string.measures)
        }
        requireView().findViewById<TextView>(R.id.count_measurements).text = "${User.current!!.measures.size} $measureText"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that doesn't implement the listener fails at attach time with a RuntimeException
        // rather than later on a click.
        when (context) {
            is OnListFragmentInteractionListener -> mListener = context
            else -> throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: DigitRatio)
    }

    companion object {

        private val ARG_COLUMN_COUNT = "column-count"

        @Suppress("unused")
        fun newInstance(columnCount: Int): DigitRatioListFragment {
            val fragment = DigitRatioListFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }
}
