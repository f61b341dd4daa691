/*
 * Lists the signed-in user's friends who are not yet in a given group and lets the user invite
 * each one. onCreate reads the conversation id and the invite mode. onResume calls loadFriends,
 * which fetches group members and friends on a background thread, filters them, then rebuilds the
 * rows on the UI thread. Each row's button calls submitInvite, which either adds the friend
 * directly or sends an invite request, then calls loadFriends again. sessionSuppressedIds connects
 * the two methods: submitInvite fills it and loadFriends filters on it. All requests share one
 * single-thread executor, so they run in the order they were queued.
 */
package com.jalredex.app

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupInviteFriendsBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GroupInviteFriendsActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityGroupInviteFriendsBinding
    /**
     * Runs every network task here one at a time, so a reload queued after an invite only starts
     * once earlier tasks end.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var conversationId = 0
    /**
     * Chooses which endpoint submitInvite posts to, and whether the member-flow hint is shown.
     */
    private var inviteAddsDirectly = false

    /** 无权直接拉人时：已申请邀请成功的好友 id，本页会话内从列表移除；新进页面清空 */
    private val sessionSuppressedIds = mutableSetOf<Int>()

    companion object {
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_INVITE_ADDS_DIRECTLY = "inviteAddsDirectly"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupInviteFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives 0, which the check below treats as invalid and closes the screen.
        conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, 0)
        inviteAddsDirectly = intent.getBooleanExtra(EXTRA_INVITE_ADDS_DIRECTLY, false)
        if (conversationId <= 0) {
            finish()
            return
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
        // The hint is shown only in request mode, where an invite does not add the friend at once.
        binding.hintMemberFlow.visibility =
            if (inviteAddsDirectly) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the list every time the screen comes to the foreground, not just once in
        // onCreate.
        loadFriends()
    }

    private fun loadFriends() {
        // With no session token the screen closes instead of making unauthenticated calls.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            // Holds one row's id and its display text so that views can be built later on the UI
            // thread.
            data class RowData(
                val id: Int,
                val title: String,
                val subtitle: String,
            )

            try {
                val detail = Api.get("/v1/groups/$conversationId", token)
                val memberIds = mutableSetOf<Int>()
                detail.getAsJsonArray("members")?.forEach { el ->
                    val uid = el.asJsonObject.get("userId")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                    if (uid > 0) memberIds.add(uid)
                }
                val fr = Api.get("/v1/friends", token)
                val arr = fr.getAsJsonArray("items") ?: JsonArray()
                // 过滤掉已在群内的成员和本页已申请过邀请的好友
                val list = buildList {
                    for (el in arr) {
                        val o = el.asJsonObject
                        // Friends with no id field are dropped, because the invite button needs an
                        // id.
                        val id = o.get("id")?.asInt ?: continue
                        if (id in memberIds || id in sessionSuppressedIds) continue
                        val nick = o.get("nickname")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                        val remark = o.get("remark")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                        // The title and subtitle come from UserDisplay, built from the trimmed
                        // remark, the nickname and the id.
                        val disp = UserDisplay.publicTitle(this@GroupInviteFriendsActivity, remark, nick, id)
                        val sub = UserDisplay.publicSubtitle(disp, remark, nick)
                        add(RowData(id, disp, sub))
                    }
                }
                /**
                 * Views may only be touched on the UI thread; this block runs on the executor
                 * thread.
                 */
                runOnUiThread {
                    binding.friendContainer.removeAllViews()
                    val density = resources.displayMetrics.density
                    if (list.isEmpty()) {
                        // Tells apart two cases: the server returned no friends, or every friend
                        // was filtered out. For example, three friends who are all members give
                        // the "all in group" text.
                        val empty = if (arr.size() == 0)
                            getString(R.string.create_group_empty_friends)
                        else
                            getString(R.string.group_invite_all_in_group)
                        binding.friendContainer.addView(
                            TextView(this).apply {
                                text = empty
                                setTextColor(ContextCompat.getColor(this@GroupInviteFriendsActivity, R.color.text_secondary))
                                textSize = 14f
                                setPadding(
                                    (12f * density).toInt(),
                                    (16f * density).toInt(),
                                    (12f * density).toInt(),
                                    (16f * density).toInt(),
                                )
                            },
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                        // Stops here, so the empty message is the container's only child.
                        return@runOnUiThread
                    }

                    // Converts dp to pixels. At density 2.0: row minimum height 104 px, horizontal
                    // padding 24, vertical padding 16.
                    val minRowH = (52 * density).toInt()
                    val padH = (12 * density).toInt()
                    val padV = (8 * density).toInt()
                    // Keeps the divider at least 1 px. At density 1.5, 0.75 truncates to 0 and is
                    // raised to 1.
                    val divH = maxOf(1, (0.5f * density).toInt())
                    val tPrimary = ContextCompat.getColor(this@GroupInviteFriendsActivity, R.color.text_primary)
                    val tSecondary = ContextCompat.getColor(this@GroupInviteFriendsActivity, R.color.text_secondary)

                    list.forEachIndexed { i, row ->
                        val nameCol = LinearLayout(this@GroupInviteFriendsActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(
                                TextView(this@GroupInviteFriendsActivity).apply {
                                    text = row.title
                                    textSize = 16f
                                    setTextColor(tPrimary)
                                },
                            )
                            if (row.subtitle.isNotEmpty()) {
                                addView(
                                    TextView(this@GroupInviteFriendsActivity).apply {
                                        text = row.subtitle
                                        textSize = 13f
                                        setTextColor(tSecondary)
                                        setPadding(0, (2 * density).toInt(), 0, 0)
                                    },
                                )
                            }
                        }
                        val btnInvite = MaterialButton(
                            this@GroupInviteFriendsActivity,
                            null,
                            com.google.android.material.R.attr.materialButtonOutlinedStyle,
                        ).apply {
                            text = getString(R.string.group_invite_action)
                            // The click listener reads the friend id back from this tag, so each
                            // button carries its own id.
                            tag = row.id
                            minWidth = 0
                            minHeight = 0
                            setPadding(
                                (16 * density).toInt(),
                                padV,
                                (16 * density).toInt(),
                                padV,
                            )
                            setOnClickListener {
                                val uid = it.tag as? Int ?: return@setOnClickListener
                                // 防止请求未返回前重复点击
                                if (!isEnabled) return@setOnClickListener
                                // Disabling the button blocks repeat submissions. submitInvite
                                // turns it back on only when the request fails; on success the
                                // reload replaces the row.
                                isEnabled = false
                                submitInvite(uid, token, this)
                            }
                        }
                        val rowLayout = LinearLayout(this@GroupInviteFriendsActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            minimumHeight = minRowH
                            setPadding(padH, padV, padH, padV)
                            background = ContextCompat.getDrawable(
                                this@GroupInviteFriendsActivity,
                                android.R.drawable.list_selector_background,
                            )
                            // Zero width with weight 1 lets the name column take the leftover
                            // space, which keeps the button at the right edge.
                            addView(
                                nameCol,
                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                            )
                            addView(btnInvite)
                        }
                        binding.friendContainer.addView(
                            rowLayout,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                        // Dividers go only between rows, so n rows get n−1 dividers.
                        if (i < list.size - 1) {
                            binding.friendContainer.addView(
                                View(this@GroupInviteFriendsActivity).apply {
                                    setBackgroundColor(ContextCompat.getColor(this@GroupInviteFriendsActivity, R.color.divider))
                                },
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    divH,
                                ),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // A failure in either request shows the exception message and leaves the
                    // current list in place.
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Posts one invite for uid on the executor thread. In direct mode it adds the user as a
     * member; otherwise it files an invite request. On success it shows a toast and reloads the
     * list; on failure it re-enables btn so the user can try again.
     */
    private fun submitInvite(uid: Int, token: String, btn: MaterialButton) {
        io.execute {
            try {
                if (inviteAddsDirectly) {
                    // Sends a one-element list, giving a body of the form {"userIds":[uid]}.
                    val body = JsonObject().apply {
                        add("userIds", JsonArray().apply { add(uid) })
                    }
                    Api.post("/v1/groups/$conversationId/members", body, token)
                    runOnUiThread {
                        Toast.makeText(this, R.string.group_invite_direct_done, Toast.LENGTH_SHORT).show()
                        // After a direct add, the friend now appears among the group's members, so
                        // the reload filters them out.
                        loadFriends()
                    }
                } else {
                    Api.post(
                        "/v1/groups/$conversationId/invite-request",
                        JsonObject().apply { addProperty("inviteeUserId", uid) },
                        token,
                    )
                    runOnUiThread {
                        Toast.makeText(this, R.string.group_invite_pending_toast, Toast.LENGTH_LONG).show()
                        // A request does not make the friend a member, so without this entry the
                        // reload would list them again. It is added before loadFriends queues the
                        // reload, so the filter sees it.
                        sessionSuppressedIds.add(uid)
                        loadFriends()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Re-enables the button so that this friend can be invited again after an
                    // error.
                    btn.isEnabled = true
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
