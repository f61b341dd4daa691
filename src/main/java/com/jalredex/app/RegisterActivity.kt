/*
 * Registers a new account in two server steps. The first button asks the server to email a
 * verification code. The submit button then sends email, code and password. On success the
 * returned sign-in is stored through LoginActivity.saveSignIn and the task is replaced by the main
 * shell. VerifyCodeUi wires the code button, and its cooldown starts only when the callback here
 * reports that the code was sent. Both requests run on the activity's single-thread executor. They
 * report back on the main thread, with error toasts worded by UserDisplay.mapApiError.
 */
package com.jalredex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityRegisterBinding

import java.util.concurrent.Executors

/** 注册：邮箱验证码 + 两次密码；成功后与登录相同，保存令牌并进入主界面。 */
class RegisterActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityRegisterBinding
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KeyboardUi.wireScrollForm(
            binding.formScroll,
            binding.btnRegister,
            binding.registerCode,
            binding.password,
            binding.password2,
        )

        binding.btnBackLogin.setOnClickListener { finish() }

        VerifyCodeUi.bindSendButton(
            binding.btnRequestVerifyCode,
            textIdle = { getString(R.string.get_verify_code) },
            textCooldown = { remainSec -> getString(R.string.verify_code_countdown_sec, remainSec) },
            onActivated = { onSuccess ->
                val email = binding.email.text?.toString()?.trim().orEmpty()
                if (email.isEmpty()) {
                    // An empty email is rejected before any request and onSuccess is not called,
                    // so no cooldown starts.
                    Toast.makeText(this, R.string.enter_email_before_verify, Toast.LENGTH_SHORT).show()
                    return@bindSendButton
                }
                io.execute {
                    try {
                        val body = JsonObject().apply { addProperty("email", email) }
                        // The request is sent with no token, since there is no session yet.
                        val res = Api.post("/v1/auth/send-register-code", body, null)
                        // The field is optional. A missing, JSON null or blank value falls back to
                        // the server's message, or to the default sent toast.
                        val devCode = res.get("_devRegisterCode")?.takeIf { !it.isJsonNull }?.asString
                        runOnUiThread {
                            // A development server returns the code, which is filled in directly.
                            if (!devCode.isNullOrBlank()) {
                                binding.registerCode.setText(devCode)
                                Toast.makeText(this, "验证码已自动填入", Toast.LENGTH_SHORT).show()
                            } else {
                                val msg = res.get("message")?.takeIf { !it.isJsonNull }?.asString
                                    ?: getString(R.string.verify_code_sent_toast)
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                            }
                            // onSuccess is reached from both branches of a successful request and
                            // starts the cooldown. On failure it is skipped, so the button can be
                            // pressed again at once.
                            onSuccess()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, UserDisplay.mapApiError(this, e.message), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            },
        )

        binding.btnRegister.setOnClickListener {
            val email = binding.email.text?.toString()?.trim().orEmpty()
            // Email and code are trimmed before they are sent.
            val code = binding.registerCode.text?.toString()?.trim().orEmpty()
            // Passwords are sent exactly as typed, as on the login screen.
            val password = binding.password.text?.toString().orEmpty()
            val password2 = binding.password2.text?.toString().orEmpty()
            // Locally only the code's presence and the password match are checked. An empty email
            // or password goes to the server, and its error is shown through mapApiError.
            if (code.isEmpty()) {
                Toast.makeText(this, R.string.verify_code_required_toast, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (password != password2) {
                Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled so a second tap cannot register twice; it is re-enabled
            // only on failure.
            binding.btnRegister.isEnabled = false
            io.execute {
                try {
                    val body = JsonObject().apply {
                        addProperty("email", email)
                        addProperty("code", code)
                        addProperty("password", password)
                    }
                    // The sign-in is saved on the background thread. If the request or saveSignIn
                    // throws, the catch below re-enables the button.
                    LoginActivity.saveSignIn(this, Api.post("/v1/auth/register", body, null))
                    runOnUiThread {
                        // The login screen below is dropped, so back leaves the app.
                        startActivity(
                            Intent(this, MainShellActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
                            ),
                        )
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        binding.btnRegister.isEnabled = true
                        Toast.makeText(this, UserDisplay.mapApiError(this, e.message), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
