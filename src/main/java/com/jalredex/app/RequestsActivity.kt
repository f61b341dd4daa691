/*
 * Shows three lists on one screen: incoming friend requests, incoming group invite requests and
 * outgoing friend requests. reload runs whenever the screen resumes. It fetches the lists through
 * Api on a background executor and then rebuilds both containers on the UI thread. The accept and
 * reject buttons call decideFriend or decideGroupInvite, which POST on the same executor and then
 * call reload again, so the lists are redrawn after each decision. Failures on any of these paths
 * are shown as a long toast carrying the exception message.
 */
package com.jalredex.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityRequestsBinding
import java.util.concurrent.Executors

/** 新的朋友：收发好友请求、群邀请 + 快捷添加入口（分区标题、卡片列表）。 */
class RequestsActivity : ImeAwareAppCompatActivity() {

    /**
     * Assigned in onCreate before any reload can run, so the UI-thread callbacks posted later can
     * use it safely.
     */
    private lateinit var binding: ActivityRequestsBinding
    /**
     * A single-thread executor runs fetches and decisions one at a time, in the order they were
     * submitted, so two reloads never build views at the same moment.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnAddByAccount.setOnClickListener {
            // Opens the friends screen with the boolean extra openAddFriend set to true.
            startActivity(Intent(this, FriendsActivity::class.java).putExtra("openAddFriend", true))
        }
        binding.btnAddByScan.setOnClickListener {
            startActivity(Intent(this, ScanQrActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume also refreshes the lists after the user comes back from the
        // add-by-account or scan screens.
        reload()
    }

    /**
     * Builds a bold 13sp section header whose vertical padding is in dp scaled by density; at
     * density 2.0 the top padding is 28px and the bottom padding is 12px.
     */
    private fun subsectionTitle(textRes: Int): TextView =
        TextView(this).apply {
            setText(textRes)
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.text_secondary))
            val d = resources.displayMetrics.density
            setPadding(0, (14 * d).toInt(), 0, (6 * d).toInt())
            layoutParams = StarRoadUi.menuRowLayoutParams(this@RequestsActivity)
        }

    /**
     * Matches the status without regard to case, so "ACCEPTED" maps to the accepted string; an
     * unknown non-blank status is shown as-is, and a blank one is treated as pending.
     */
    private fun friendRequestStatusLabel(raw: String): String =
        when (raw.lowercase()) {
            "pending" -> getString(R.string.request_status_pending)
            "accepted" -> getString(R.string.request_status_accepted)
            "rejected" -> getString(R.string.request_status_rejected)
            else -> raw.ifBlank { getString(R.string.request_status_pending) }
        }

    /**
     * Priority is the trimmed nickname, then the formatted user id when the id is positive, then
     * the unknown label; a nickname of "  " with id 0 therefore shows as unknown.
     */
    private fun requestPartyLabel(nickname: String, userId: Int): String {
        val nick = nickname.trim()
        if (nick.isNotEmpty()) return nick
        if (userId > 0) {
            return getString(R.string.create_group_member_fallback, UserDisplay.formatUserId(userId))
        }
        return getString(R.string.request_target_unknown)
    }

    private fun nickOrDefault(o: JsonObject, key: String): String {
        // A missing key, a JSON null or a blank value all end up as the default member name.
        val n = o.get(key)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        return n.ifEmpty { getString(R.string.group_member_default_name) }
    }

    private fun reload() {
        // Without a session token no request is made and the screen closes.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            try {
                val inc = Api.get("/v1/friends/requests/incoming", token)
                // Only the group invite fetch is allowed to fail without aborting: it becomes an
                // empty object, which shows the empty hint. A failure in either friend request
                // fetch goes to the outer catch, so the views stay as they were.
                val groupInc = try {
                    Api.get("/v1/groups/invite-requests/incoming", token)
                } catch (_: Exception) {
                    JsonObject()
                }
                // A missing items member yields null here, which is replaced with an empty array
                // so the empty hint is shown.
                val inArr = inc.getAsJsonArray("items") ?: JsonArray()
                val groupArr = groupInc.getAsJsonArray("items") ?: JsonArray()
                val out = Api.get("/v1/friends/requests/outgoing", token)
                val outArr = out.getAsJsonArray("items") ?: JsonArray()
                runOnUiThread {
                    // The container is cleared before it is filled, so repeated reloads replace
                    // the rows instead of adding duplicates.
                    binding.incomingContainer.removeAllViews()
                    val density = resources.displayMetrics.density
                    // Row index runs on across the friend and group-invite sections.
                    var rowIndex = 0
                    binding.incomingContainer.addView(subsectionTitle(R.string.requests_section_friend))
                    if (inArr.size() == 0) {
                        binding.incomingContainer.addView(StarRoadUi.emptyHint(this, getString(R.string.requests_friend_empty)))
                    } else {
                        for (el in inArr) {
                            val o = el.asJsonObject
                            // An entry without an id is skipped, because its buttons would have no
                            // request to act on.
                            val rid = o.get("id")?.asInt ?: continue
                            // A missing sender id becomes 0, so requestPartyLabel falls back to
                            // the unknown label when there is also no nickname.
                            val fromId = o.get("from_user_id")?.asInt ?: 0
                            val nick = o.get("from_nickname")?.takeIf { !it.isJsonNull }?.asString?.trim() ?: ""
                            val line = requestPartyLabel(nick, fromId)
                            val row = LinearLayout(this).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                            }
                            // The name gets zero width with weight 1, so it takes the remaining
                            // space and the two buttons keep their natural width at the end of the
                            // row.
                            row.addView(
                                TextView(this).apply {
                                    text = line
                                    textSize = 15f
                                    setTextColor(getColor(R.color.text_primary))
                                },
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                            )
                            // 6dp between accept and reject, converted to pixels, for example 18px
                            // at density 3.0.
                            val btnGap = (6 * density).toInt()
                            row.addView(
                                MaterialButton(this).apply {
                                    text = getString(R.string.accept)
                                    StarRoadUi.styleAcceptButton(this)
                                    // The listener captures the token and request id from this
                                    // reload, so the decision acts on exactly this row's request.
                                    setOnClickListener { decideFriend(token, rid, true) }
                                },
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                    marginEnd = btnGap
                                },
                            )
                            row.addView(
                                MaterialButton(this).apply {
                                    text = getString(R.string.reject)
                                    StarRoadUi.styleRejectButton(this)
                                    setOnClickListener { decideFriend(token, rid, false) }
                                },
                            )
                            binding.incomingContainer.addView(StarRoadUi.wrapMenuRow(this, rowIndex++, row))
                        }
                    }
                    binding.incomingContainer.addView(subsectionTitle(R.string.requests_section_group_invites))
                    if (groupArr.size() == 0) {
                        binding.incomingContainer.addView(StarRoadUi.emptyHint(this, getString(R.string.requests_group_invite_empty)))
                    } else {
                        for (el in groupArr) {
                            val o = el.asJsonObject
                            // Invite entries without an id are skipped, as with friend requests.
                            val rid = o.get("id")?.asInt ?: continue
                            val gName = o.get("groupName")?.takeIf { !it.isJsonNull }?.asString?.trim() ?: ""
                            val inviterNick = nickOrDefault(o, "inviterNickname")
                            val inviteeNick = nickOrDefault(o, "inviteeNickname")
                            // An empty group name falls back to the default group name before
                            // being filled into the three-argument line as inviter, invitee,
                            // group.
                            val groupLabel = gName.ifEmpty { getString(R.string.create_group_default_name) }
                            val line = getString(R.string.group_invite_request_line, inviterNick, inviteeNick, groupLabel)
                            val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                            col.addView(
                                TextView(this).apply {
                                    text = line
                                    textSize = 14f
                                    setTextColor(getColor(R.color.text_primary))
                                },
                            )
                            val btnRow = LinearLayout(this).apply {
                                orientation = LinearLayout.HORIZONTAL
                                setPadding(0, (10 * density).toInt(), 0, 0)
                            }
                            val btnGap = (8 * density).toInt()
                            btnRow.addView(
                                MaterialButton(this).apply {
                                    text = getString(R.string.accept)
                                    StarRoadUi.styleAcceptButton(this)
                                    setOnClickListener { decideGroupInvite(token, rid, true) }
                                },
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                                    marginEnd = btnGap
                                },
                            )
                            btnRow.addView(
                                MaterialButton(this).apply {
                                    text = getString(R.string.reject)
                                    StarRoadUi.styleRejectButton(this)
                                    setOnClickListener { decideGroupInvite(token, rid, false) }
                                },
                                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                            )
                            col.addView(btnRow)
                            binding.incomingContainer.addView(StarRoadUi.wrapMenuRow(this, rowIndex++, col))
                        }
                    }
                    binding.outgoingContainer.removeAllViews()
                    // Outgoing rows count their own index from 0, separate from the incoming
                    // sections.
                    var outRowIndex = 0
                    if (outArr.size() == 0) {
                        binding.outgoingContainer.addView(StarRoadUi.emptyHint(this, getString(R.string.requests_outgoing_empty)))
                    } else {
                        for (el in outArr) {
                            val o = el.asJsonObject
                            // Outgoing rows have no buttons, so they need no id and are never
                            // skipped; a missing target id becomes 0 for the label fallback.
                            val toId = o.get("to_user_id")?.asInt ?: 0
                            val toNick = o.get("to_nickname")?.takeIf { !it.isJsonNull }?.asString?.trim() ?: ""
                            // A missing status becomes an empty string, which
                            // friendRequestStatusLabel shows as pending.
                            val st = o.get("status")?.asString ?: ""
                            val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                            col.addView(
                                TextView(this).apply {
                                    text = requestPartyLabel(toNick, toId)
                                    textSize = 15f
                                    setTextColor(getColor(R.color.text_primary))
                                },
                            )
                            col.addView(
                                TextView(this).apply {
                                    text = friendRequestStatusLabel(st)
                                    textSize = 12f
                                    setTextColor(getColor(R.color.text_muted))
                                    setPadding(0, (4 * density).toInt(), 0, 0)
                                },
                            )
                            binding.outgoingContainer.addView(StarRoadUi.wrapMenuRow(this, outRowIndex++, col))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any network or parsing error from the three fetches or the JSON handling ends up
                // here and is shown as a toast.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * POSTs an empty JSON body to the accept or reject path for the given request id. On success
     * it calls reload from the UI thread, and reload queues a fresh fetch on io.
     */
    private fun decideFriend(token: String, requestId: Int, accept: Boolean) {
        io.execute {
            try {
                val path = if (accept) "/v1/friends/requests/$requestId/accept" else "/v1/friends/requests/$requestId/reject"
                Api.post(path, JsonObject(), token)
                runOnUiThread {
                    reload()
                    if (accept) {
                        // Only an accepted friend request triggers an immediate inbox refresh; a
                        // rejection leaves the inbox alone.
                        GlobalRealtime.refreshInboxNow()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Works the same way as decideFriend but for group invite requests, and it triggers no inbox
     * refresh after accepting.
     */
    private fun decideGroupInvite(token: String, inviteId: Int, accept: Boolean) {
        io.execute {
            try {
                val path = if (accept) {
                    "/v1/groups/invite-requests/$inviteId/accept"
                } else {
                    "/v1/groups/invite-requests/$inviteId/reject"
                }
                Api.post(path, JsonObject(), token)
                // reload is called on the UI thread because it reads the session and submits to io
                // from there, in the same way as in onResume.
                runOnUiThread { reload() }
            } catch (e: Exception) {
                // A failed decision leaves the current rows in place, so the user can tap the
                // button again.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
