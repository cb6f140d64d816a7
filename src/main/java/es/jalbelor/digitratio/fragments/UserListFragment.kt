/*
 * Shows every stored user in a RecyclerView, either as a single list or as a grid, depending on a
 * column count passed in the fragment's arguments. The host context must implement the listener
 * interface. onAttach captures it, and each adapter gets it so that item taps reach the host. The
 * adapter is built in onCreateView and rebuilt in onResume from a new Realm query.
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

import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.adapters.UserRecyclerViewAdapter
import es.jalbelor.digitratio.models.User

import io.realm.Realm

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener]
 * interface.
 */
class UserListFragment : Fragment() {

    private var mColumnCount = 1

    private var mListener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent, and onCreateView treats 0 like 1, giving a
            // linear list.
            mColumnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            // Only configured when the inflated root is itself the RecyclerView; otherwise the
            // view is returned without an adapter.
            with(view) {
                layoutManager = when {
                    // For example, a count of 1 gives a vertical list, while 3 gives a grid three
                    // columns wide.
                    mColumnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, mColumnCount)
                }
                val realm = Realm.getDefaultInstance()
                val userResults = realm.where(User::class.java).findAll()
                // onAttach runs before onCreateView, so mListener is already set here.
                adapter = UserRecyclerViewAdapter(userResults, mListener)
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        val realm = Realm.getDefaultInstance()
        val userResults = realm.where(User::class.java).findAll()
        // Replacing the adapter here makes the list reflect users added while the fragment was
        // paused.
        val view = getView()!!.findViewById<RecyclerView>(R.id.user_list)
        view.adapter = UserRecyclerViewAdapter(userResults, mListener)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            // Attaching to a host without the interface fails here.
            throw RuntimeException("${context!!} must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Adapters created after detaching receive a null listener.
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: User)
    }

    companion object {

        private var ARG_COLUMN_COUNT = "column-count"

        fun newInstance(columnCount: Int) =
                UserListFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }
}
