/*
 * Shows a list of User objects as RecyclerView rows, each with the name's initial, the name and
 * the average left-hand and right-hand ratio. onCreateViewHolder inflates a row, and ViewHolder
 * caches its four text views. onBindViewHolder splits the user's measures by hand and averages
 * each group separately, showing "?" when a group is empty. A tap on a row passes the bound user
 * to the optional listener.
 */
package es.jalbelor.digitratio.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.fragments.UserListFragment
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.User

class UserRecyclerViewAdapter(private val mValues: List<User>, private val mListener: UserListFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<UserRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_user_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]
        // Takes the first character of the name and upper-cases it, so "ana" gives "A". first()
        // throws when the name is empty.
        holder.mInitialTitle.text = mValues[position].name.first().toUpperCase().toString()
        holder.mName.text = mValues[position].name

        // Only measures whose handType is exactly LEFT or exactly RIGHT are counted in either
        // average.
        val leftMeasures : List<DigitRatio> = mValues[position].measures.filter { it.handType == DigitRatio.HandType.LEFT }
        val rightMeasures : List<DigitRatio> = mValues[position].measures.filter { it.handType == DigitRatio.HandType.RIGHT }

        val initialLeft = holder.itemView.context.getString(R.string.left_hand) + ": "
        if (!leftMeasures.isEmpty()) {
            // This is the arithmetic mean of the left-hand values, so 0.95 and 0.97 give 0.960
            // with three decimals. The isEmpty check above keeps the division from running on zero
            // items.
            val leftAvg : Double = (leftMeasures.sumByDouble { it.value}) / leftMeasures.size
            holder.mLeftHand.text = initialLeft + String.format("%.3f", leftAvg)
        } else {
            // A user with no left-hand measures shows the label followed by "?".
            holder.mLeftHand.text = initialLeft + "?"
        }

        val initialRight = holder.itemView.context.getString(R.string.right_hand) + ": "
        if (!rightMeasures.isEmpty()) {
            // This is computed the same way as the left-hand average, using only right-hand
            // measures.
            val rightAvg : Double = (rightMeasures.sumByDouble { it.value}) / rightMeasures.size
            holder.mRightHand.text = initialRight + String.format("%.3f", rightAvg)
        } else {
            holder.mRightHand.text = initialRight + "?"
        }

        with(holder.mView) {
            setOnClickListener {
                // mItem was set at the start of this bind, so the tap reports the user this row
                // currently shows. With a null listener, taps do nothing.
                mListener?.onListFragmentInteraction(holder.mItem!!)
            }
        }

    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mInitialTitle: TextView = mView.findViewById(R.id.initial_title)
        val mName: TextView = mView.findViewById(R.id.user_name)
        val mLeftHand : TextView = mView.findViewById(R.id.user_left_hand)
        val mRightHand : TextView = mView.findViewById(R.id.user_right_hand)

        /**
         * This is the user bound last, kept for the click handler.
         */
        var mItem: User? = null

        override fun toString(): String {
            // The description uses the name text currently displayed, not the bound User object.
            return super.toString() + " '" + mName.text + "'"
        }
    }
}
