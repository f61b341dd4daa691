/*
 * Shows one group conversation's notice full screen, either read-only or as an editor with a
 * publish button, as chosen by the intent extras. onCreate reads the id and mode, sets up the text
 * field to match, then loads the current notice. Loading and publishing share one single-thread
 * executor, so their requests run in the order they were submitted, and each result is applied on
 * the UI thread. A successful publish closes the screen, while a failure shows the error message.
 */
package com.jalredex.app

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupNoticeBinding
import java.util.concurrent.Executors

/** 全屏群公告（查看 / 发布） */
class GroupNoticeActivity : ImeAwareAppCompatActivity() {

	companion object {
		const val EXTRA_CONVERSATION_ID = "conversationId"
		const val EXTRA_EDIT_MODE = "editNotice"
	}

	private lateinit var binding: ActivityGroupNoticeBinding
	/**
	 * Zero means the extra was absent, and any id that is not positive closes the screen before
	 * any request is made.
	 */
	private var conversationId = 0
	private var editMode = false
	private val io = Executors.newSingleThreadExecutor()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = ActivityGroupNoticeBinding.inflate(layoutInflater)
		setContentView(binding.root)
		KeyboardUi.installImePadding(binding.root)
		conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, 0)
		editMode = intent.getBooleanExtra(EXTRA_EDIT_MODE, false)
		if (conversationId <= 0) {
			finish()
			return
		}
		binding.toolbar.setNavigationOnClickListener { finish() }
		if (editMode) {
			binding.noticeSubHint.text = getString(R.string.group_notice_editor_hint)
			binding.btnPublish.visibility = View.VISIBLE
			binding.inputNotice.isFocusable = true
			binding.inputNotice.isFocusableInTouchMode = true
			binding.inputNotice.isClickable = true
			binding.inputNotice.isCursorVisible = true
			binding.btnPublish.setOnClickListener { publishNotice() }
			KeyboardUi.wireRevealWhenFocused(binding.inputNotice to binding.btnPublish)
		} else {
			binding.noticeSubHint.text = getString(R.string.group_notice_view_hint)
			binding.btnPublish.visibility = View.GONE
			// Read-only mode takes focus away so no keyboard opens, but keeps the text selectable
			// so it can still be copied.
			binding.inputNotice.isFocusable = false
			binding.inputNotice.isFocusableInTouchMode = false
			binding.inputNotice.isClickable = true
			binding.inputNotice.isCursorVisible = false
			binding.inputNotice.setTextIsSelectable(true)
		}
		loadNotice()
	}

	private fun loadNotice() {
		// Without a session token the screen closes instead of loading, so no request is queued.
		val token = Session.token(this) ?: run {
			finish()
			return
		}
		io.execute {
			try {
				val root = Api.get("/v1/groups/$conversationId", token)
				val g = root.getAsJsonObject("group")
				// A missing or JSON-null notice becomes an empty string, so the field shows blank
				// instead of throwing.
				val n = g.get("notice")?.takeIf { !it.isJsonNull }?.asString ?: ""
				runOnUiThread { binding.inputNotice.setText(n) }
			} catch (e: Exception) {
				runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
			}
		}
	}

	private fun publishNotice() {
		// Without a token the tap does nothing and the button stays enabled.
		val token = Session.token(this) ?: return
		val text = binding.inputNotice.text?.toString() ?: ""
		// Disabled while the request runs so repeated taps don't queue duplicate PATCH requests;
		// it is re-enabled only on failure, because success finishes the screen.
		binding.btnPublish.isEnabled = false
		io.execute {
			try {
				val body = JsonObject().apply { addProperty("notice", text) }
				Api.patch("/v1/groups/$conversationId", body, token)
				runOnUiThread {
					Toast.makeText(this, R.string.group_notice_updated, Toast.LENGTH_SHORT).show()
					finish()
				}
			} catch (e: Exception) {
				runOnUiThread {
					binding.btnPublish.isEnabled = true
					Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	override fun onDestroy() {
		// The worker thread ends with the screen.
		io.shutdown()
		super.onDestroy()
	}
}
