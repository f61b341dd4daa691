/*
 * Lists the account's login sessions and lets the user end any session other than the current
 * device's. loadSessions fetches the list on a single-thread executor and hands it to
 * renderSessions on the UI thread, which rebuilds the rows from scratch. Each end button sends a
 * delete on the same executor and, on success, reloads the whole list.
 */
package com.jalredex.app

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivitySessionsBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class SessionsActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivitySessionsBinding
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySessionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        loadSessions()
    }

    private fun loadSessions() {
        // With no stored token there is nothing to list, so the screen closes.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            try {
                val json =
                    Api.get("/v1/me/sessions", token).getAsJsonArray("sessions") ?: JsonArray()
                runOnUiThread { renderSessions(json, token) }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun renderSessions(arr: JsonArray, token: String) {
        // The container is cleared first, so a reload replaces the rows instead of appending to
        // them.
        binding.sessionContainer.removeAllViews()
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        for (el in arr) {
            val o = el.asJsonObject
            // Entries without an id are skipped, since the end button needs the id for its delete
            // path.
            val id = o.get("id")?.asInt ?: continue
            val label = o.get("deviceLabel")?.asString?.trim().orEmpty().ifEmpty { "未知设备" }
            val current = o.get("current")?.asBoolean == true
            // expiresAt is in seconds and is multiplied by 1000 to get Date's milliseconds; a
            // missing or non-positive value shows a placeholder instead.
            val expSec = o.get("expiresAt")?.asLong ?: 0L
            val expStr = if (expSec > 0) {
                df.format(Date(expSec * 1000L))
            } else {
                "\ufffd"
            }
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            val tv = TextView(this).apply {
                text = buildString {
                    append(label)
                    if (current) append(" · 本机")
                    append("\n有效期至 ").append(expStr)
                }
            }
            container.addView(tv)
            // The current device's row gets no end button.
            if (!current) {
                val btn = MaterialButton(this).apply {
                    text = getString(R.string.sessions_end)
                    setOnClickListener {
                        io.execute {
                            try {
                                // Uses the token captured when the list was loaded.
                                Api.delete("/v1/me/sessions/$id", token)
                                runOnUiThread { loadSessions() }
                            } catch (e: Exception) {
                                runOnUiThread {
                                    Toast.makeText(this@SessionsActivity, e.message, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                }
                container.addView(btn)
            }
            binding.sessionContainer.addView(container)
        }
        // Shown only when the server returned no entries at all.
        if (arr.size() == 0) {
            binding.sessionContainer.addView(TextView(this).apply {
                text = getString(R.string.sessions_empty)
            })
        }
    }
}
