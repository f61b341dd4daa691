/*
 * Shows the signed-in user's block list and lets them unblock entries. Network calls run on a
 * private single-thread executor, and each result is posted back to the UI thread. There, the
 * container's rows are rebuilt from the fetched array. A successful unblock calls load() again, so
 * the screen always reflects a fresh fetch rather than a local edit.
 */
package com.jalredex.app

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityBlacklistBinding
import java.util.concurrent.Executors

class BlacklistActivity : ImeAwareAppCompatActivity() {
    private lateinit var binding: ActivityBlacklistBinding
    /**
     * With one worker thread, a delete and the reload it triggers run strictly in submission
     * order.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBlacklistBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        load()
    }

    private fun load() {
        // Without a session token, the screen closes before any request is queued.
        val t = Session.token(this) ?: run { finish(); return }
        io.execute {
            try {
                val j = Api.get("/v1/blocks", t)
                // A response lacking "items" is treated as an empty list, which shows the empty
                // hint.
                val arr = j.getAsJsonArray("items") ?: JsonArray()
                runOnUiThread {
                    // Clearing first matters because load() reruns after every unblock; otherwise
                    // rows would pile up.
                    binding.container.removeAllViews()
                    if (arr.size() == 0) {
                        binding.container.addView(StarRoadUi.emptyHint(this, getString(R.string.blacklist_empty)))
                        return@runOnUiThread
                    }
                    for (el in arr) {
                        val o = el.asJsonObject
                        // Entries without a userId are skipped, since the unblock path needs the
                        // id.
                        val uid = o.get("userId")?.asInt ?: continue
                        // A missing or JSON-null nickname becomes an empty string.
                        val nick = o.get("nickname")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                        val title = UserDisplay.publicTitle(this, "", nick, uid)
                        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                        row.addView(
                            TextView(this).apply {
                                text = title
                                // Zero width with weight 1 lets the title fill the leftover width,
                                // pushing the button to the row's end.
                                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            },
                        )
                        row.addView(
                            MaterialButton(this).apply {
                                text = getString(R.string.blacklist_unblock)
                                setOnClickListener {
                                    io.execute {
                                        try {
                                            Api.delete("/v1/blocks/$uid", t)
                                            runOnUiThread { load() }
                                        } catch (ex: Exception) {
                                            runOnUiThread { Toast.makeText(this@BlacklistActivity, ex.message, Toast.LENGTH_LONG).show() }
                                        }
                                    }
                                }
                            },
                        )
                        row.layoutParams =
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                                // Converts 8dp to pixels, e.g. density 2.0 gives 16 px.
                                topMargin = (8 * resources.displayMetrics.density).toInt()
                            }
                        binding.container.addView(row)
                    }
                }
            } catch (e: Exception) {
                // On failure the toast shows the exception message, and any rows already shown
                // stay in place.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
