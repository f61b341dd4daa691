/*
 * Shows the user's group conversations as tappable cards and reloads them on every resume. load
 * reads the session token, fetches the conversation list on a single background thread, keeps only
 * group entries as Row values and sorts them. It then hands the list to the UI thread, which
 * rebuilds the container from scratch. Tapping a card opens ChatActivity with that group's id,
 * name, kind and dissolved flag. The executor is shared by all loads and is shut down in
 * onDestroy.
 */
package com.jalredex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonArray
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupChatsBinding

import java.util.concurrent.Executors

class GroupChatsActivity : ImeAwareAppCompatActivity() {
    private lateinit var binding: ActivityGroupChatsBinding
    /**
     * With a single thread, loads queued by repeated resumes run one after another and never
     * overlap.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupChatsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Loading here rather than in onCreate means returning from ChatActivity rebuilds the list
     * with fresh server data.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // Without a session token the screen closes and no request is sent.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            try {
                val conv = Api.get("/v1/conversations", token)
                val items = conv.getAsJsonArray("items") ?: JsonArray()
                val list = ArrayList<Row>()
                for (el in items) {
                    val o = el.asJsonObject
                    // Entries whose kind is anything but "group" are dropped, and so are entries
                    // without a conversationId.
                    if (o.get("kind")?.asString != "group") continue
                    val cid = o.get("conversationId")?.asInt ?: continue
                    // A missing or blank name falls back to a fixed label, so a card title is
                    // never empty.
                    val name = o.get("name")?.asString?.trim().orEmpty().ifBlank { "群聊" }
                    val preview = o.get("chatPreview")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                    // chatPreview wins. When it is missing, null or blank after trimming,
                    // lastMessage.preview is used, but only if lastMessage is a JSON object.
                    // Otherwise the preview is empty.
                    val previewFallback = preview.ifEmpty {
                        o.get("lastMessage")?.takeIf { it.isJsonObject }?.asJsonObject?.get("preview")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                    }
                    // Any non-blank dissolvedAt string marks the group as dissolved. The value
                    // itself is never parsed as a date.
                    val dissolved = o.get("dissolvedAt")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty().isNotEmpty()
                    // Pinned only when the field is present and true. A missing field counts as
                    // not pinned.
                    val pinned = o.get("pinned")?.asBoolean == true
                    // updatedAt stays a raw string and the sort below compares it as text, so it
                    // is newest-first only if the timestamps share one sortable format. A missing
                    // value becomes "", which sorts last within its pinned or unpinned group.
                    val updatedAt = o.get("updatedAt")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                    list.add(Row(cid, name, MessagesFragment.normalizePreview(previewFallback), dissolved, pinned, updatedAt))
                }
                // Pinned groups first, then the most recently updated.
                list.sortWith(compareBy<Row> { !it.pinned }.thenByDescending { it.updatedAt })
                runOnUiThread {
                    // Clearing first keeps repeated resumes from stacking duplicate cards.
                    binding.groupContainer.removeAllViews()
                    // The density factor turns dp into pixels. At density 2.0, for example, the
                    // 14dp horizontal padding becomes 28px.
                    val d = resources.displayMetrics.density
                    if (list.isEmpty()) {
                        showEmpty(d)
                        return@runOnUiThread
                    }
                    val pad = (14 * d).toInt()
                    val padV = (12 * d).toInt()
                    val secondary = ContextCompat.getColor(this, R.color.text_secondary)
                    val primary = ContextCompat.getColor(this, R.color.text_primary)
                    for (r in list) {
                        val icon = ImageView(this).apply {
                            layoutParams = LinearLayout.LayoutParams((44 * d).toInt(), (44 * d).toInt())
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            val p = (10 * d).toInt()
                            setPadding(p, p, p, p)
                            setImageDrawable(AppCompatResources.getDrawable(this@GroupChatsActivity, R.drawable.ic_tab_contacts))
                            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this@GroupChatsActivity, R.color.accent))
                            setBackgroundResource(R.drawable.bg_inbox_avatar_square)
                        }
                        val title = TextView(this).apply {
                            text = r.name
                            textSize = 16f
                            setTextColor(primary)
                        }
                        val sub = TextView(this).apply {
                            text = r.preview.ifEmpty { " " }
                            textSize = 13f
                            setTextColor(secondary)
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        }
                        val col = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 gives the text column all the space left
                            // after the 44dp icon, so the one-line preview ellipsizes at the
                            // card's edge.
                            val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                                marginStart = (12 * d).toInt()
                            }
                            layoutParams = lp
                            addView(title)
                            addView(sub)
                        }
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(icon)
                            addView(col)
                        }
                        MaterialCardView(this).apply {
                            LuxuryUi.styleCard(this)
                            isClickable = true
                            setPadding(pad, padV, pad, padV)
                            addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                            // Each listener captures its own r, so every card opens the
                            // conversation it was built for.
                            setOnClickListener {
                                startActivity(
                                    Intent(this@GroupChatsActivity, ChatActivity::class.java)
                                        .putExtra("conversationId", r.cid)
                                        .putExtra("title", r.name)
                                        .putExtra("convKind", "group")
                                        .putExtra("dissolved", r.dissolved),
                                )
                            }
                            // Inside this apply block, this is the card itself. Each card gets an
                            // 8dp top margin that separates it from the one above.
                            binding.groupContainer.addView(
                                this,
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                    topMargin = (8 * d).toInt()
                                },
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, from the network or from parsing, shows the exception text as a
                // long toast. The container is left unchanged because it is only cleared on
                // success.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Called only right after the container has been emptied, so the message is the only child
     * shown.
     */
    private fun showEmpty(d: Float) {
        binding.groupContainer.addView(
            TextView(this).apply {
                text = getString(R.string.group_chats_empty)
                setTextColor(ContextCompat.getColor(this@GroupChatsActivity, R.color.text_secondary))
                textSize = 14f
                setPadding((8 * d).toInt(), (16 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
            },
        )
    }

    /**
     * One card's data: the conversation id, display name, normalized preview, dissolved and pinned
     * flags, and the raw updatedAt text used for sorting.
     */
    private data class Row(val cid: Int, val name: String, val preview: String, val dissolved: Boolean, val pinned: Boolean, val updatedAt: String)

    /**
     * shutdown lets an already queued or running load finish but accepts no new tasks.
     */
    override fun onDestroy() {
        // The worker thread ends with the screen.
        io.shutdown()
        super.onDestroy()
    }
}
