/*
 * Lets the person choose which hand to measure. Each of the two floating buttons opens
 * DigitRatioDetectorActivity, and the two launches differ only in the HandDetector constant,
 * LEFT_HAND or RIGHT_HAND, sent under the extra key hand.
 */
package es.jalbelor.digitratio

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity

import es.jalbelor.digitratio.models.HandDetector

class HandSelectorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hand_selector)

        val leftHand = findViewById<FloatingActionButton>(R.id.left_hand_selector)

        leftHand.setOnClickListener {
            val intent = Intent(this, DigitRatioDetectorActivity::class.java)
            // The receiving activity has to read this same key, hand, to learn which side was
            // chosen.
            intent.putExtra("hand", HandDetector.LEFT_HAND)
            startActivity(intent)
        }

        val rightHand = findViewById<FloatingActionButton>(R.id.right_hand_selector)
        rightHand.setOnClickListener {
            val intent = Intent(this, DigitRatioDetectorActivity::class.java)
            intent.putExtra("hand", HandDetector.RIGHT_HAND)
            startActivity(intent)
        }
    }
}
