/*
 * Lists users in a UserListFragment and lets the person either pick one or add a new one through
 * UserActivity. Picking a user makes it current in a Realm write and closes this screen.
 */
package es.jalbelor.digitratio

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import es.jalbelor.digitratio.fragments.UserListFragment
import es.jalbelor.digitratio.models.User

import io.realm.Realm

class UserListActivity : AppCompatActivity(), UserListFragment.OnListFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)


        val userFragment = UserListFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_user_list, userFragment)
        transaction.commit()

        val button = findViewById<Button>(R.id.add_user_button)
        button.setOnClickListener {
            val intent = Intent(this, UserActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onListFragmentInteraction(item: User) {

        // makeCurrent runs inside the write transaction, and commitTransaction saves the change
        // before finish closes this activity.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        User.makeCurrent(realm, item)
        realm.commitTransaction()

        finish()
    }
}
