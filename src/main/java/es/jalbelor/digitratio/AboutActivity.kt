/*
 * Displays the activity_about layout and nothing more; it keeps no state and reads nothing from
 * the intent that started it.
 */
package es.jalbelor.digitratio

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Opened from WelcomeActivity's More button and from HomeFragment; shows what the app does.
 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
