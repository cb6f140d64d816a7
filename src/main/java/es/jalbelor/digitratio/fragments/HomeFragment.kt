/*
 * Fills the home screen for the user whose Realm record is flagged isCurrent: name, latest and
 * average ratio for each hand, total measure count, and buttons for the measure list, CSV export
 * and the about screen. All of this work happens in updateUser, which re-queries Realm, stores the
 * result in the shared User.current and rewrites the views. It runs from onViewCreated, onStart
 * and onResume, so the figures are rebuilt each time the fragment starts or resumes, for instance
 * after returning from the list screen. When no user is flagged current, the views keep their
 * layout text and no button gets a click listener. Export writes the user's CSV profile to
 * external storage and offers it through a share chooser.
 */
package es.jalbelor.digitratio.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import es.jalbelor.digitratio.AboutActivity
import es.jalbelor.digitratio.DigitRatioListActivity
import es.jalbelor.digitratio.R
import es.jalbelor.digitratio.models.DigitRatio
import es.jalbelor.digitratio.models.User

import io.realm.Realm

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateUser()
    }

    override fun onStart() {
        super.onStart()

        updateUser()
    }

    override fun onResume() {
        super.onResume()

        updateUser()
    }

    private fun updateUser() {
        val realm = Realm.getDefaultInstance()
        // Always replaces User.current with the freshly queried user, overwriting anything cached
        // elsewhere, such as by DigitRatioListFragment; every later step needs the view, since
        // each one goes through requireView.
        User.current = realm.where(User::class.java).equalTo("isCurrent", true).findAll().firstOrNull()
        val user = User.current
        if (user != null) {
            requireView().findViewById<TextView>(R.id.profile_name).text = user.name
            // Splits the measures by hand; a measure with any other hand type counts only toward
            // the total on the measurements button.
            val leftHandMeasures = user.measures.filter { it.handType == DigitRatio.HandType.LEFT }
            val rightHandMeasures = user.measures.filter { it.handType == DigitRatio.HandType.RIGHT }

            // The non-empty check keeps the average from dividing by zero; with no left-hand
            // measures, the left fields keep whatever text they already had.
            if (leftHandMeasures.isNotEmpty()) {
                // "Last" shows the first left-hand entry in the order of the user's measures list,
                // formatted to three decimals.
                requireView().findViewById<TextView>(R.id.left_hand_last).text = String.format("%.3f", leftHandMeasures[0].value)
                // The average is the sum over the count, e.g. values 0.950 and 0.970 give 1.920 /
                // 2 = 0.960.
                val avgLeft = leftHandMeasures.fold(0.0) { acc, measure -> acc + measure.value } / leftHandMeasures.size
                requireView().findViewById<TextView>(R.id.left_hand_avg).text = String.format("%.3f", avgLeft)
                val measureText = when {
                    leftHandMeasures.size == 1 -> getString(R.string.measure)
                    else -> getString(R.string.measures)
                }
                requireView().findViewById<TextView>(R.id.left_hand_avg_count).text = "${leftHandMeasures.size} $measureText"
            }
            // Same steps as for the left hand, applied to the right-hand measures.
            if (rightHandMeasures.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.right_hand_last).text = String.format("%.3f", rightHandMeasures[0].value)
                val avgRight = rightHandMeasures.fold(0.0) { acc, measure -> acc + measure.value } / rightHandMeasures.size
                requireView().findViewById<TextView>(R.id.right_hand_avg).text = String.format("%.3f", avgRight)
                val measureText = when {
                    rightHandMeasures.size == 1 -> getString(R.string.measure)
                    else -> getString(R.string.measures)
                }
                requireView().findViewById<TextView>(R.id.right_hand_avg_count).text = "${rightHandMeasures.size} $measureText"
            }
            // The button text is the total count plus the singular or plural word, e.g. 1 takes
            // the singular string while 0 or 3 take the plural.
            var buttonMeasurementsText = "${user.measures.size}"
            buttonMeasurementsText = when {
                user.measures.size == 1 -> "$buttonMeasurementsText ${getString(R.string.measure)}"
                else -> "$buttonMeasurementsText ${getString(R.string.measures)}"
            }
            requireView().findViewById<Button>(R.id.button_measurements).text = buttonMeasurementsText
            // One intent serves both the text button and the arrow button, so both open the same
            // list screen.
            val listIntent = Intent(context, DigitRatioListActivity::class.java)
            requireView().findViewById<Button>(R.id.button_measurements).setOnClickListener {
                startActivity(listIntent)
            }
            requireView().findViewById<Button>(R.id.button_measurements_arrow).setOnClickListener {
                startActivity(listIntent)
            }

            requireView().findViewById<Button>(R.id.button_export).setOnClickListener {
                try {
                    val path = Environment.getExternalStorageDirectory()

                    // Create the file.
                    val exportFile = File(path.absolutePath + "/" + "results-digitratio.csv")

                    val out = FileOutputStream(exportFile)
                    // The whole CSV profile is written in one call, encoded as UTF-8 by Kotlin's
                    // default toByteArray.
                    out.write(user.getCSVProfile().toByteArray())
                    out.close()

                    // The share intent carries a file URI for the written file, together with
                    // read-permission flags for the receiving app.
                    val uri = Uri.fromFile(exportFile)
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/csv"
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.file_sharing))
                    sharingIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(" "))
                    sharingIntent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            or Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    val chooser = Intent.createChooser(sharingIntent, getString(R.string.file_sharing))

                    // Verify the intent will resolve to at least one activity
                    if (sharingIntent.resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(chooser)
                    }
                } catch (e: FileNotFoundException) {
                    // A FileNotFoundException, raised when the file can't be opened for writing,
                    // shows an alert; any other failure is only printed to the log.
                    val dialogAlert = AlertDialog.Builder(requireContext())
                    dialogAlert.setTitle(android.R.string.dialog_alert_title)
                    dialogAlert.setMessage(R.string.dialog_alert_csv)
                    dialogAlert.setNeutralButton(android.R.string.ok) { _, _ -> }
                    dialogAlert.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            requireView().findViewById<Button>(R.id.about_button).setOnClickListener {
                val intent = Intent(requireActivity(), AboutActivity::class.java)
                startActivity(intent)
            }
        }
    }
}
