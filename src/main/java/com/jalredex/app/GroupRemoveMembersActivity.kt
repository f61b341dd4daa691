/*
 * Lists the members of one group that the signed-in user may remove, and kicks a chosen member
 * after confirmation. onCreate reads the conversation id from the intent, and every onResume
 * reloads the list by fetching the current user and the group on a background executor. It drops
 * the caller and the owner, then builds the rows on the UI thread. Tapping a row opens
 * confirmKick, which posts the kick and closes the screen on success. Avatars download through the
 * same executor, and the screen reuses the transfer-owner layout binding.
 */
package com.jalredex.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupTransferOwnerBinding
import com.jalredex.app.databinding.ItemGroupMemberBinding

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 移除群成员：列出除自己和群主外的成员，点击后确认踢出。 */
class GroupRemoveMembersActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityGroupTransferOwnerBinding
    private var conversationId = 0
    /**
     * A single thread runs the member load, kick posts and every avatar download one after
     * another, in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupTransferOwnerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, 0)
        // A missing extra reads as 0, so any non-positive id closes the screen before any listener
        // is bound.
        if (conversationId <= 0) {
            finish()
            return
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.setTitle(R.string.group_remove_members_title)
        binding.pickerHint.text = getString(R.string.group_remove_members_hint)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume keeps the list current when the user returns to this screen.
        loadMembers()
    }

    private fun loadMembers() {
        // With no session token the screen closes instead of calling the API.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            data class Row(
                val userId: Int,
                val displayName: String,
                val avatarPath: String?,
                val isOwner: Boolean,
            )
            try {
                /**
                 * A JSON-null id gives 0, which no member can match because ids of 0 or less are
                 * skipped below.
                 */
                val myUserId = Api.get("/v1/me", token).getAsJsonObject("user").get("id").takeIf { !it.isJsonNull }?.asInt ?: 0
                val g = Api.get("/v1/groups/$conversationId", token)
                val ownerUserId = g.getAsJsonObject("group").get("ownerUserId")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                val members = g.getAsJsonArray("members") ?: JsonArray()
                val rows = mutableListOf<Row>()
                for (el in members) {
                    val m = el.asJsonObject
                    val uid = m.get("userId")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                    // Skips entries without a positive id and the caller's own entry, so users
                    // never see themselves.
                    if (uid <= 0 || uid == myUserId) continue
                    val memberRole = m.get("role")?.takeIf { !it.isJsonNull }?.asString ?: "member"
                    // The owner is detected by either the role string or the group's ownerUserId.
                    // For example, a member with role "member" whose uid equals ownerUserId is
                    // still left out.
                    val isOwner = memberRole == "owner" || uid == ownerUserId
                    if (isOwner) continue
                    // A missing, null or whitespace-only nickname falls back to the default member
                    // name.
                    val display = m.get("nickname")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty().ifEmpty {
                        getString(R.string.group_member_default_name)
                    }
                    // Uses avatarUrl first and avatar_url only when the first is blank. If both
                    // are blank the value is null, and bindMemberAvatar then shows the
                    // placeholder.
                    val avatar =
                        (m.get("avatarUrl")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                            .ifBlank { m.get("avatar_url")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty() })
                            .trim()
                            .ifEmpty { null }
                    rows.add(Row(uid, display, avatar, isOwner = false))
                }
                runOnUiThread {
                    // Clears earlier rows, since this runs again on every resume.
                    binding.memberContainer.removeAllViews()
                    val density = resources.displayMetrics.density
                    // The empty state is one text line padded 8dp sideways and 12dp vertically. At
                    // density 2.0 that is 16px and 24px.
                    if (rows.isEmpty()) {
                        binding.memberContainer.addView(
                            TextView(this).apply {
                                text = getString(R.string.group_remove_members_none)
                                setTextColor(ContextCompat.getColor(this@GroupRemoveMembersActivity, R.color.text_secondary))
                                textSize = 14f
                                setPadding(
                                    (8f * density).toInt(),
                                    (12f * density).toInt(),
                                    (8f * density).toInt(),
                                    (12f * density).toInt()
                                )
                            }
                        )
                        return@runOnUiThread
                    }
                    for (r in rows) {
                        val row = ItemGroupMemberBinding.inflate(layoutInflater, binding.memberContainer, false)
                        // The avatar corner radius is 8dp, converted to pixels with the screen
                        // density.
                        val r8 = 8f * density
                        row.memberAvatar.strokeWidth = 0f
                        row.memberAvatar.shapeAppearanceModel =
                            ShapeAppearanceModel.builder().setAllCorners(CornerFamily.ROUNDED, r8).build()
                        row.memberNickname.text = r.displayName
                        // The overflow button is hidden because the whole row acts as the kick
                        // target.
                        row.btnMemberMore.visibility = View.GONE
                        bindMemberAvatar(row.memberAvatar, r.avatarPath)
                        row.root.isClickable = true
                        row.root.background =
                            ContextCompat.getDrawable(this@GroupRemoveMembersActivity, android.R.drawable.list_selector_background)
                        // The token read at load time is passed on to the kick request.
                        row.root.setOnClickListener { confirmKick(r.userId, r.displayName, token) }
                        binding.memberContainer.addView(row.root)
                    }
                }
            } catch (e: Exception) {
                // Network or parsing failures show the exception message and leave whatever rows
                // were already displayed.
                runOnUiThread { Toast.makeText(this@GroupRemoveMembersActivity, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * The request is sent only from the OK button, with a JSON body holding the target userId. On
     * success the screen finishes rather than refreshing, so the next screen's resume shows the
     * change. On failure a toast appears and the screen stays open.
     */
    private fun confirmKick(targetUserId: Int, displayName: String, token: String) {
        materialAlert()
            .setTitle(R.string.group_kick_member)
            .setMessage(getString(R.string.group_kick_confirm_named, displayName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                io.execute {
                    try {
                        val body = JsonObject().apply { addProperty("userId", targetUserId) }
                        Api.post("/v1/groups/$conversationId/kick", body, token)
                        runOnUiThread {
                            Toast.makeText(this@GroupRemoveMembersActivity, R.string.group_kick_done_toast, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@GroupRemoveMembersActivity, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Sets cropping and the square background first. A blank path shows the muted placeholder icon
     * right away. Otherwise the tint is cleared and the bytes are downloaded on io, and
     * undecodable bytes or any exception fall back to the same tinted placeholder.
     */
    private fun bindMemberAvatar(iv: ShapeableImageView, path: String?) {
        val muted = ContextCompat.getColor(this, R.color.text_muted)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
        if (path.isNullOrBlank()) {
            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
            iv.imageTintList = ColorStateList.valueOf(muted)
            return
        }
        iv.imageTintList = null
        io.execute {
            try {
                val raw = Api.getPublicBytes(path)
                // decodeByteArray returns null for data that is not a bitmap, which is handled as
                // the placeholder case below.
                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                runOnUiThread {
                    if (bmp != null) {
                        iv.setImageBitmap(bmp)
                        iv.imageTintList = null
                    } else {
                        iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                        iv.imageTintList = ColorStateList.valueOf(muted)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                    iv.imageTintList = ColorStateList.valueOf(muted)
                }
            }
        }
    }

    /**
     * Every dialog here uses the app's alert dialog theme overlay.
     */
    private fun materialAlert(): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_JalreDex_MaterialAlertDialog)

    companion object {
        // Intent extra key; its value must be a positive group conversation id, or the screen
        // closes at once.
        const val EXTRA_CONVERSATION_ID = "conversationId"
    }
}
