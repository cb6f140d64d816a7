/*
 * Shows a list of DigitRatio measurements as RecyclerView rows and reports row taps to an optional
 * listener. onCreateViewHolder inflates a row, and ViewHolder looks up its three text views once.
 * onBindViewHolder then fills those views from the item at the given position and stores that item
 * in the holder so the click handler can hand it to the listener.
 */
package es.jalbelor.digitratio.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.fragments.DigitRatioListFragment
import es.jalbelor.digitratio.models.DigitRatio

import java.text.SimpleDateFormat
import java.util.Locale

class DigitRatioRecyclerViewAdapter(private val mValues: List<DigitRatio>, private val mListener: DigitRatioListFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<DigitRatioRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_digitratio_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]
        // Value and error both use four decimal places with the default locale, so 0.95 and 0.012
        // show as "0.9500 ± 0.0120".
        holder.mValueView.text = String.format("%.4f ± %.4f", mValues[position].value, mValues[position].error)
        // A new formatter is made on every bind. It uses day-month-year order, a 24-hour clock and
        // no seconds.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault())
        holder.mDateView.text = dateFormat.format(mValues[position].creationDate)
        // Any hand type other than LEFT gets the right-hand label.
        holder.mHandView.text = if (mValues[position].handType == DigitRatio.HandType.LEFT) holder.itemView.context.getText(R.string.left_hand)
            else holder.itemView.context.getText(R.string.right_hand)

        with(holder.mView) {
            setOnClickListener {
                // mItem is assigned at the start of every bind, so it holds this row's current
                // item when tapped. With a null listener, taps do nothing.
                mListener?.onListFragmentInteraction(holder.mItem!!)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mValueView: TextView = mView.findViewById(R.id.digit_ratio_value)
        val mDateView: TextView = mView.findViewById(R.id.digit_ratio_date)
        val mHandView: TextView = mView.findViewById(R.id.digit_ratio_hand)
        /**
         * This is the item bound last. The click handler reads it instead of the position, so a
         * recycled row always reports what it currently shows.
         */
        var mItem: DigitRatio? = null

        override fun toString(): String {
            return super.toString() + " '" + mItem + "'"
        }
    }
}
