/*
 * Lets the user name a new group, tick friends to add, create it on the server and then open its
 * chat. On each resume the friend list is fetched on the io thread and rebuilt as rows in
 * memberContainer, each holding a checkbox tagged with the friend id. Submitting walks those rows
 * for ticked boxes, posts the name and the ids, and on success opens ChatActivity and closes this
 * screen. Network calls run on io, and every view change is posted back with runOnUiThread.
 */
package com.jalredex.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityCreateGroupBinding

import java.util.concurrent.Executors

class CreateGroupActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityCreateGroupBinding
    /**
     * A single worker thread, so requests run one at a time off the main thread, in the order they
     * were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KeyboardUi.installImePadding(binding.createGroupBottomBar)
        KeyboardUi.wireRevealWhenFocused(binding.inputName to binding.btnCreate)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnCreate.setOnClickListener { submitCreate() }
    }

    override fun onResume() {
        super.onResume()
        loadFriends()
    }

    private fun loadFriends() {
        // Both requests need the token, so without a session the screen closes instead of loading.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            try {
                // A reply without an "items" array counts as an empty list and shows the empty
                // hint.
                val arr = Api.get("/v1/friends", token).getAsJsonArray("items") ?: JsonArray()
                runOnUiThread {
                    // Clearing first keeps repeated resumes from stacking duplicate rows, and it
                    // also drops any ticks made before the screen was paused.
                    binding.memberContainer.removeAllViews()
                    if (arr.size() == 0) {
                        binding.memberContainer.addView(
                            StarRoadUi.emptyHint(this, getString(R.string.create_group_empty_friends))
                        )
                        return@runOnUiThread
                    }
                    // Parsing every entry into RowData first means the view-building loop below
                    // works only with plain values.
                    data class RowData(val id: Int, val title: String, val subtitle: String)

                    val density = resources.displayMetrics.density
                    // Converts dp to pixels: at density 2.0 a row is at least 104px tall, with
                    // 24px side padding and 16px top and bottom padding.
                    val rowH = (52 * density).toInt()
                    val padH = (12 * density).toInt()
                    val padV = (8 * density).toInt()
                    val primary = ContextCompat.getColor(this, R.color.text_primary)
                    val secondary = ContextCompat.getColor(this, R.color.text_secondary)
                    val rowData = ArrayList<RowData>(arr.size())
                    for (el in arr) {
                        val o = el.asJsonObject
                        // Entries with no id are skipped, because the id is the only thing
                        // submitCreate reads back from a row.
                        val id = o.get("id")?.asInt ?: continue
                        val nick = o.get("nickname")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                        val remark = o.get("remark")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                        val title = UserDisplay.publicTitle(this, remark, nick, id)
                        val subtitle = UserDisplay.publicSubtitle(title, remark, nick)
                        rowData.add(RowData(id, title, subtitle))
                    }
                    for ((idx, row) in rowData.withIndex()) {
                        val cb = MaterialCheckBox(this).apply {
                            // The id is stored as an Int so that collectChecks can recover it with
                            // a safe cast to Int.
                            tag = row.id
                            text = null
                            // The box ignores taps itself, and the row's listener flips it
                            // instead, so a tap anywhere on the row toggles it exactly once.
                            isClickable = false
                            isFocusable = false
                        }
                        val col = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                        }
                        val title = TextView(this).apply {
                            text = row.title
                            textSize = 16f
                            setTextColor(primary)
                        }
                        col.addView(title)
                        // A row gets a second line only when UserDisplay gives a non-empty
                        // subtitle.
                        if (row.subtitle.isNotEmpty()) {
                            col.addView(
                                TextView(this).apply {
                                    text = row.subtitle
                                    textSize = 13f
                                    setTextColor(secondary)
                                    setPadding(0, (2 * density).toInt(), 0, 0)
                                }
                            )
                        }
                        val line = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            minimumHeight = rowH
                            setPadding(padH, padV, padH, padV)
                            setOnClickListener { cb.isChecked = !cb.isChecked }
                            addView(cb, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                            // A width of 0 with weight 1 makes the text column fill whatever width
                            // the checkbox leaves.
                            addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        }
                        binding.memberContainer.addView(StarRoadUi.wrapMenuRow(this, idx, line))
                    }
                }
            } catch (e: Exception) {
                // A failed request shows the exception message as a long toast and leaves the list
                // as it was.
                runOnUiThread {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun submitCreate() {
        val token = Session.token(this) ?: return
        val nameRaw = binding.inputName.text?.toString().orEmpty().trim()
        // An empty or all-space name falls back to the default group name from resources.
        val name = nameRaw.ifEmpty { getString(R.string.create_group_default_name) }
        val memberIds = mutableListOf<Int>()
        // Each checked box carries the friend id as its tag.
        fun collectChecks(v: View) {
            if (v is MaterialCheckBox && v.isChecked) {
                (v.tag as? Int)?.let { memberIds.add(it) }
            } else if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    collectChecks(v.getChildAt(i))
                }
            }
        }
        // The recursive walk finds the boxes however deeply wrapMenuRow nests each row.
        collectChecks(binding.memberContainer)

        // For example, name "Trip" with friends 3 and 7 ticked gives
        // {"name":"Trip","memberIds":[3,7]}. When nothing is ticked, an empty array is still sent.
        val body = JsonObject().apply {
            addProperty("name", name)
            val arr = JsonArray()
            memberIds.forEach { arr.add(it) }
            add("memberIds", arr)
        }
        // Disabling the button stops a second tap from creating a duplicate group. It is enabled
        // again only on failure, because success leaves the screen.
        binding.btnCreate.isEnabled = false
        io.execute {
            try {
                val res = Api.post("/v1/groups", body, token)
                // A reply without conversationId is turned into an exception, so it takes the
                // failure path and the button is enabled again.
                val cid = res.get("conversationId")?.asInt
                    ?: throw IllegalStateException("\ufffd??conversationId")
                // The name returned by the server takes priority, and a missing or blank one falls
                // back to the name that was sent.
                val gname = res.get("name")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                    .ifEmpty { name }
                runOnUiThread { finishCreated(cid, gname) }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun finishCreated(cid: Int, gname: String) {
        Toast.makeText(this, R.string.create_group_done, Toast.LENGTH_SHORT).show()
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("conversationId", cid)
                .putExtra("title", gname)
                .putExtra("convKind", "group")
        )
        // Finishing here means pressing back from the chat skips this form.
        finish()
    }

    override fun onDestroy() {
        // The worker thread ends with the screen.
        io.shutdown()
        super.onDestroy()
    }
}
