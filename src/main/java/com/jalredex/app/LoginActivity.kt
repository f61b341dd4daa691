/*
 * Shows the sign-in screen, but jumps straight to the main shell when a stored token already
 * exists. On submit, the email and password are posted on a single background thread. The answer
 * goes through saveSignIn, which stores the tokens and then registers a push token, and then the
 * UI thread opens the main shell. A failure re-enables the button and shows the exception message
 * in a toast. Entrance animations play once on create, and the logo pulse then loops by chaining
 * two animator sets until the activity is finishing.
 */
package com.jalredex.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityLoginBinding

import java.util.concurrent.Executors

class LoginActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * One worker thread, so login requests run off the UI thread and one at a time; it is shut
     * down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KeyboardUi.wireScrollForm(binding.loginScroll, binding.btnLogin, binding.password)

        // The return skips the entrance animation and listener wiring on an activity that is
        // already finishing.
        if (Session.token(this) != null) {
            startActivity(Intent(this, MainShellActivity::class.java))
            finish()
            return
        }

        playEntranceMotion()

        binding.btnGoRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        binding.btnForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        binding.btnLogin.setOnClickListener {
            // The email is trimmed but the password is not, so spaces in a password are sent as
            // typed.
            val email = binding.email.text?.toString()?.trim().orEmpty()
            val password = binding.password.text?.toString().orEmpty()
            // Disabling the button blocks a second submit while one is in flight; only the failure
            // path turns it back on, because success finishes the activity.
            binding.btnLogin.isEnabled = false
            io.execute {
                try {
                    val body = JsonObject().apply {
                        addProperty("email", email)
                        addProperty("password", password)
                    }
                    // saveSignIn runs here on the worker thread because it makes a second network
                    // call after saving the tokens.
                    saveSignIn(this, Api.post("/v1/auth/login", body, null))
                    runOnUiThread {
                        startActivity(Intent(this, MainShellActivity::class.java))
                        finish()
                    }
                } catch (e: Exception) {
                    // Any exception from the login post or from saveSignIn ends up here, on the UI
                    // thread.
                    runOnUiThread {
                        binding.btnLogin.isEnabled = true
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Every view is set to its start values before any animator starts, so nothing shows in its
     * final state first. Timeline: hero 0–640 ms, text 180–660 ms, card 320–880 ms, orb 0–900 ms.
     */
    private fun playEntranceMotion() {
        val hero = binding.loginHero
        val title = binding.loginBrandTitle
        val tagline = binding.loginBrandTagline
        val card = binding.loginCard
        val orb = binding.loginOrb

        // Start invisible
        hero.alpha = 0f
        // Offsets are raw pixels and are not scaled by screen density.
        hero.translationY = 28f
        title.alpha = 0f
        tagline.alpha = 0f
        card.alpha = 0f
        card.translationY = 48f
        card.scaleX = 0.96f
        card.scaleY = 0.96f
        orb.alpha = 0f
        orb.scaleX = 0.7f
        orb.scaleY = 0.7f

        val heroIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(hero, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(hero, View.TRANSLATION_Y, 28f, 0f),
            )
            duration = 640
            interpolator = OvershootInterpolator(0.9f)
        }

        val textIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(tagline, View.ALPHA, 0f, 1f),
            )
            duration = 480
            startDelay = 180
            interpolator = AccelerateDecelerateInterpolator()
        }

        val cardIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(card, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 48f, 0f),
                ObjectAnimator.ofFloat(card, View.SCALE_X, 0.96f, 1f),
                ObjectAnimator.ofFloat(card, View.SCALE_Y, 0.96f, 1f),
            )
            duration = 560
            startDelay = 320
            interpolator = OvershootInterpolator(0.75f)
        }

        // The orb only fades up to 0.55 alpha, so it stays translucent.
        val orbIn = ObjectAnimator.ofFloat(orb, View.ALPHA, 0f, 0.55f).apply {
            duration = 900
            interpolator = AccelerateDecelerateInterpolator()
        }
        // These scale animators start at once and are not kept, and they use the default
        // interpolator rather than the orb fade's.
        ObjectAnimator.ofFloat(orb, View.SCALE_X, 0.7f, 1f).apply { duration = 900; start() }
        ObjectAnimator.ofFloat(orb, View.SCALE_Y, 0.7f, 1f).apply { duration = 900; start() }

        heroIn.start()
        textIn.start()
        cardIn.start()
        orbIn.start()

        // Gentle breathing logo pulse
        binding.loginLogo.postDelayed({ startLogoPulse() }, 900)
    }

    /**
     * Each cycle grows the logo from 1 to 1.06 over 900 ms, then shrinks it back over 900 ms (1800
     * ms in total), and then calls this method again, which builds new sets. The loop stops once
     * isFinishing is true.
     */
    private fun startLogoPulse() {
        val logo = binding.loginLogo
        val pulseOut = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 1.06f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 1.06f),
            )
            duration = 900
            interpolator = AccelerateDecelerateInterpolator()
        }
        val pulseIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 1.06f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1.06f, 1f),
            )
            duration = 900
            interpolator = AccelerateDecelerateInterpolator()
        }
        pulseOut.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) { pulseIn.start() }
        })
        pulseIn.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                if (!isFinishing) startLogoPulse()
            }
        })
        pulseOut.start()
    }

    override fun onDestroy() {
        // The worker thread ends with the screen.
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        /** Keeps the tokens of a login or register answer and registers this device for push. */
        internal fun saveSignIn(ctx: Context, res: JsonObject) {
            val token = res.get("accessToken")?.asString ?: ""
            // A missing refreshToken is passed on as null.
            val refresh = res.get("refreshToken")?.asString
            Session.saveTokens(ctx, token, refresh)
            // Push registration errors are swallowed, so the sign-in still succeeds once the
            // tokens are saved.
            try {
                Api.post(
                    "/v1/me/push-token",
                    JsonObject().apply {
                        addProperty("platform", "android")
                        addProperty("token", "dev-${System.currentTimeMillis()}")
                    },
                    token,
                )
            } catch (_: Exception) {
            }
        }
    }
}
