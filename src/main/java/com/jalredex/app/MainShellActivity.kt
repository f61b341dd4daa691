/*
 * Gates entry on a stored session token and sends the user to login if there is none. It then
 * keeps four tab fragments in one container and switches between them with hide and show, so each
 * tab keeps its state; activeFragment tracks which one is visible. From onStart to onStop it
 * listens to GlobalRealtime inbox refreshes. On each refresh, on start and on resume, it counts
 * pending friend requests plus group invite requests on a worker thread and shows the total as a
 * badge on the contacts tab.
 */
package com.jalredex.app

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityMainShellBinding
import java.util.concurrent.Executors

/** Hosts [MessagesFragment], [ContactsFragment], [DiscoverFragment], [MeFragment] */
class MainShellActivity : ImeAwareAppCompatActivity() {

    /**
     * These tags are how onCreate finds the restored fragments after recreation, so each tag must
     * stay the same as the one used when the fragment was added.
     */
    companion object {
        private const val TAG_MESSAGES = "tab_messages"
        private const val TAG_CONTACTS = "tab_contacts"
        private const val TAG_DISCOVER = "tab_discover"
        private const val TAG_ME = "tab_me"
    }

    private lateinit var binding: ActivityMainShellBinding
    private var messagesFragment: MessagesFragment? = null
    private var contactsFragment: ContactsFragment? = null
    private var discoverFragment: DiscoverFragment? = null
    private var meFragment: MeFragment? = null
    private var activeFragment: Fragment? = null

    /** 底栏好友角标：监听 [GlobalRealtime] 通知通道 */
    private var removeInboxListener: (() -> Unit)? = null

    /**
     * One thread runs badge fetches one after another, so overlapping refreshes queue instead of
     * racing.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This early return leaves binding uninitialized, which is why the badge callback checks
        // isInitialized before touching it.
        if (Session.token(this) == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        binding = ActivityMainShellBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bottom_nav_bar)

        // After recreation the fragment manager has already restored all four tabs; creating new
        // ones would stack duplicates in the container. The active tab is whichever restored
        // fragment is not hidden, else messages.
        if (savedInstanceState != null) {
            messagesFragment = supportFragmentManager.findFragmentByTag(TAG_MESSAGES) as? MessagesFragment
            contactsFragment = supportFragmentManager.findFragmentByTag(TAG_CONTACTS) as? ContactsFragment
            discoverFragment = supportFragmentManager.findFragmentByTag(TAG_DISCOVER) as? DiscoverFragment
            meFragment = supportFragmentManager.findFragmentByTag(TAG_ME) as? MeFragment
            activeFragment =
                listOfNotNull<Fragment>(messagesFragment, contactsFragment, discoverFragment, meFragment)
                    .firstOrNull { !it.isHidden } ?: messagesFragment
        } else {
            messagesFragment = MessagesFragment()
            contactsFragment = ContactsFragment()
            discoverFragment = DiscoverFragment()
            meFragment = MeFragment()
            // Only the messages tab stays visible. The other three are added hidden so the bottom
            // bar can later show them without recreating them.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, messagesFragment!!, TAG_MESSAGES)
                .add(R.id.fragment_container, contactsFragment!!, TAG_CONTACTS)
                .hide(contactsFragment!!)
                .add(R.id.fragment_container, discoverFragment!!, TAG_DISCOVER)
                .hide(discoverFragment!!)
                .add(R.id.fragment_container, meFragment!!, TAG_ME)
                .hide(meFragment!!)
                .commit()
            activeFragment = messagesFragment
        }

        // Returning true marks the tapped item as selected. Returning false leaves the previous
        // selection in place.
        binding.bottomNav.setOnItemSelectedListener { item ->
            val target = when (item.itemId) {
                R.id.nav_messages -> messagesFragment
                R.id.nav_contacts -> contactsFragment
                R.id.nav_discover -> discoverFragment
                R.id.nav_me -> meFragment
                else -> return@setOnItemSelectedListener false
            } ?: return@setOnItemSelectedListener false

            // Tapping the current tab again keeps it selected and skips an empty transaction.
            if (target === activeFragment) return@setOnItemSelectedListener true
            val active = activeFragment!!
            supportFragmentManager.beginTransaction()
                .hide(active)
                .show(target)
                .commit()
            activeFragment = target
            true
        }
    }

    override fun onStart() {
        super.onStart()
        GlobalRealtime.ensureConnected(this)
        // Any earlier listener is removed first so a repeated onStart never leaves two
        // registrations firing.
        removeInboxListener?.invoke()
        removeInboxListener = GlobalRealtime.registerInboxRefresh {
            refreshContactsRequestBadge()
        }
        // Refreshes at once because inbox events sent while the activity was stopped were not
        // heard.
        refreshContactsRequestBadge()
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume. On a normal start, onStart and onResume both queue a fetch.
        refreshContactsRequestBadge()
    }

    override fun onStop() {
        removeInboxListener?.invoke()
        removeInboxListener = null
        super.onStop()
    }

    /**
     * The friend request list is required; if that call throws, the catch below skips the update
     * and the badge keeps its old value. The group list is optional. For example, 2 friend
     * requests and a failing group call give a badge of 2, while 2 friend requests and 1 group
     * invite give 3.
     */
    private fun refreshContactsRequestBadge() {
        val token = Session.token(this) ?: return
        io.execute {
            try {
                val root = Api.get("/v1/friends/requests/incoming", token)
                val arr = root.getAsJsonArray("items") ?: JsonArray()
                val gInv =
                    try {
                        Api.get("/v1/groups/invite-requests/incoming", token)
                    } catch (_: Exception) {
                        JsonObject()
                    }
                val gArr = gInv.getAsJsonArray("items") ?: JsonArray()
                val n = arr.size() + gArr.size()
                runOnUiThread {
                    // The activity may be finishing, or may have exited before inflating, by the
                    // time the fetch returns.
                    if (!::binding.isInitialized || isFinishing) return@runOnUiThread
                    if (n > 0) {
                        val badge = binding.bottomNav.getOrCreateBadge(R.id.nav_contacts)
                        badge.isVisible = true
                        badge.backgroundColor =
                            ContextCompat.getColor(this@MainShellActivity, R.color.bottom_nav_badge_bg)
                        badge.badgeTextColor =
                            ContextCompat.getColor(this@MainShellActivity, android.R.color.white)
                        badge.number = n
                    } else {
                        // A count of zero removes the badge instead of showing 0.
                        binding.bottomNav.removeBadge(R.id.nav_contacts)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        // The worker thread ends with the screen.
        io.shutdown()
        super.onDestroy()
    }
}
