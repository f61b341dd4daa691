/*
 * Builds the contacts tab from a fixed menu and a live friend list. The menu has three rows that
 * open the friend-request, group-chat and blacklist screens, followed by a section header. The
 * friend list below it is fetched and drawn through FriendsActivity's companion helpers. The list
 * is fetched again on every resume and every time the tab is un-hidden. A result is drawn only if
 * the view binding still exists when the callback arrives.
 */
package com.jalredex.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalredex.app.databinding.FragmentContactsBinding

/** 通讯录：新的朋友、群聊、黑名单入口 + 好友列表。 */
class ContactsFragment : Fragment() {

    private var _binding: FragmentContactsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; callbacks that can arrive later read
     * _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentContactsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        binding.contactsMenu.addView(
            StarRoadUi.menuActionRow(ctx, 0, "新的朋友") { startActivity(Intent(ctx, RequestsActivity::class.java)) },
        )
        binding.contactsMenu.addView(
            StarRoadUi.menuActionRow(ctx, 1, "群聊") { startActivity(Intent(ctx, GroupChatsActivity::class.java)) },
        )
        binding.contactsMenu.addView(
            StarRoadUi.menuActionRow(ctx, 2, "黑名单") { startActivity(Intent(ctx, BlacklistActivity::class.java)) },
        )
        binding.contactsMenu.addView(StarRoadUi.sectionHeader(ctx, "好友"))
    }

    override fun onResume() {
        super.onResume()
        loadFriends()
    }

    /** The tabs are shown and hidden, not resumed, so showing this tab reloads too. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) loadFriends()
    }

    private fun loadFriends() {
        val act = activity ?: return
        // No fetch runs once the view is destroyed or while the tab is hidden, so resuming the
        // activity behind a hidden tab costs nothing.
        if (_binding == null || isHidden) return
        FriendsActivity.loadFriends(act) { items ->
            val b = _binding ?: return@loadFriends
            b.friendContainer.removeAllViews()
            // Friend rows are numbered from 3 because indices 0 to 2 went to the three menu rows
            // above.
            FriendsActivity.addFriendRows(act, b.friendContainer, items, 3)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
