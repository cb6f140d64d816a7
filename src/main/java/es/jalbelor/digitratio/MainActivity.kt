/*
 * Hosts the main screen: a bottom navigation bar swaps Home and User fragments into
 * fragment_container, and both the hands item and the floating button open HandSelectorActivity.
 * Each onStart opens a Realm, looks up the user flagged isCurrent and stores it in User.current.
 * With no such user it opens WelcomeActivity; otherwise it sends the user's profile to the server
 * once and asks for any missing camera and storage permissions. onResume resets the screen to
 * Home. The realm field is set only in onStart, which Android runs before onResume, so
 * connectUserToService can use it there.
 */
package es.jalbelor.digitratio

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import es.jalbelor.digitratio.fragments.HomeFragment
import es.jalbelor.digitratio.fragments.UserFragment
import es.jalbelor.digitratio.models.User
import es.jalbelor.digitratio.network.ServiceManager

import io.realm.Realm

class MainActivity : AppCompatActivity() {

    /**
     * Opened again on every onStart; connectUserToService writes through it.
     */
    lateinit var realm: Realm
    /**
     * Camera and storage are asked for in one request with this code; its result lists each
     * permission it answers.
     */
    val MY_PERMISSIONS_REQUEST = 101

    /**
     * Returns true only when a fragment was swapped in, so Home and Users show as selected. The
     * hands item opens HandSelectorActivity and, because it returns false, is not marked selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        var newFragment: Fragment? = null
        when (item.itemId) {
            R.id.navigation_home -> {
                newFragment = HomeFragment()
            }
            R.id.navigation_users -> {
                newFragment = UserFragment()
                val bundle = Bundle()
                // The uuid is null when no user is current; UserFragment receives it under the key
                // user.
                bundle.putString("user", User.current?.uuid)
                newFragment.arguments = bundle
            }
            R.id.navigation_hands -> {
                val intent = Intent(this, HandSelectorActivity::class.java)
                startActivity(intent)
            }
        }

        if (newFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, newFragment)
            transaction.commit()
            true
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val bottomNav = findViewById<BottomNavigationView>(R.id.navigation)
        bottomNav.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        // Home is the first screen, shown before any item is tapped.
        val homeFragment = HomeFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, homeFragment)
        transaction.commit()

        val fab: FloatingActionButton = findViewById(R.id.button_launch_digit_ratio)
        fab.setOnClickListener {
            val intent = Intent(this, HandSelectorActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()

        realm = Realm.getDefaultInstance()

        // firstOrNull takes the first match, or null when no stored user has isCurrent set, as on
        // first launch.
        val user = realm.where(User::class.java).equalTo("isCurrent", true).findAll().firstOrNull()
        User.current = user
        if (user == null) {
            val intent = Intent(this, WelcomeActivity::class.java)
            startActivity(intent)
        } else {
            connectUserToService()
            // Android drops a request made while another is pending, so both go in one request.
            val permissions = ArrayList<String>()
            /* check camera permission */
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                // A permission is queued only when it is not granted and Android reports that no
                // rationale should be shown; otherwise it is left out of the request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.CAMERA)) {

                    // No explanation needed, we can request the permission.

                    permissions.add(android.Manifest.permission.CAMERA)

                }
            }
            /* check write external storage permission */
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // It joins the camera permission in the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // No explanation needed, we can request the permission.

                    permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            // When both permissions are already granted the list is empty and no dialog appears.
            if (permissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), MY_PERMISSIONS_REQUEST)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        connectUserToService()
        // Runs on every return to this activity, for example from UserListActivity, so the screen
        // always comes back on Home with the matching bottom item selected.
        val homeFragment = HomeFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, homeFragment)
        transaction.commit()

        (findViewById<BottomNavigationView>(R.id.navigation)).selectedItemId = R.id.navigation_home
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                } else {

                }
                return
            }
        }// other 'case' lines to check for other
        // permissions this app might request
    }

    private fun connectUserToService() {
        val user = User.current ?: return
        // serverID 0 marks a user whose profile was never sent. Setting it to -1 before
        // sendProfile means the back-to-back onStart and onResume calls on launch send it only
        // once: the first call sees 0 and sends, and the second sees -1 and skips.
        if (user.serverID == 0) {
            realm.executeTransaction {
                user.serverID = -1
            }
            ServiceManager.sendProfile(realm, user, this)
        }
    }
}
