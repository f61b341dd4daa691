/*
 * Shows the signed-in user's summary (nickname, subtitle, initials or avatar) and sends taps to
 * the profile, wallet, sessions and logout flows. The summary values live in companion-object
 * fields, so a new fragment instance can paint them right away in onViewCreated. onResume fetches
 * /v1/me again only when that cache is empty or marked dirty by invalidateProfileCache. Fetches
 * run on a one-thread executor and post results back to the UI thread, and they skip the post if
 * the view is gone. A logout counter lets a fetch that started before logout throw its reply away.
 */
package com.jalredex.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.FragmentMeBinding
import java.util.concurrent.Executors

class MeFragment : Fragment() {
    private var _binding: FragmentMeBinding? = null
    /**
     * Non-null view access that is valid only between onCreateView and onDestroyView, so every
     * posted UI callback checks _binding first.
     */
    private val binding get() = _binding!!
    /**
     * There is only one worker thread, so the summary fetch and the avatar download it queues run
     * in order and never at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Returns "" for a missing key, a JSON null or any non-string value; for example, a number 5
     * or a nested object yields "" and not "5".
     */
    private fun optString(obj: JsonObject, key: String): String {
        val el = obj.get(key) ?: return ""
        if (el.isJsonNull) return ""
        return try {
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else ""
        } catch (_: Exception) {
            ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StarRoadUi.bindToolbarTitleInline(binding.toolbar, R.string.me_title, R.string.page_subtitle_me)
        val ctx = requireContext()
        binding.profileHeader.setOnClickListener {
            startActivity(Intent(ctx, ProfileActivity::class.java))
        }
        binding.rowWallet.setOnClickListener {
            startActivity(Intent(ctx, WalletActivity::class.java))
        }
        binding.rowSessions.setOnClickListener {
            startActivity(Intent(ctx, SessionsActivity::class.java))
        }
        binding.btnLogout.setOnClickListener {
            invalidateProfileCache()
            // The counter is bumped before the session is cleared, so a fetch already in flight
            // sees the change when its reply arrives.
            signOutCount++
            Session.clear(ctx)
            cachedNick = null
            cachedSub = null
            cachedInitials = null
            cachedAvatarPath = null
            // Clearing the task takes this screen and its host activity off the back stack, so
            // Back from login cannot return here.
            startActivity(
                Intent(ctx, LoginActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
            )
            activity?.finish()
        }
        applyCachedSummary()
    }

    override fun onResume() {
        super.onResume()
        // Runs on first open (cache still null) or after the cache was marked dirty; otherwise the
        // summary painted in onViewCreated stands.
        if (profileDirty || cachedNick == null) {
            loadMeSummary()
        }
    }

    private fun applyCachedSummary() {
        // Nothing is shown until a fetch has filled the cache. The avatar appears only if its
        // bitmap is already in AvatarBitmapCache; otherwise the initials stay visible.
        val nick = cachedNick ?: return
        binding.meNickname.text = nick.ifEmpty { getString(R.string.me_profile_card_hint) }
        binding.meSubtitle.text = cachedSub.orEmpty()
        binding.avatarInitials.text = cachedInitials.orEmpty()
        val path = cachedAvatarPath.orEmpty()
        if (path.isNotEmpty()) {
            val bmp = AvatarBitmapCache.get(path)
            if (bmp != null) {
                binding.meAvatar.setImageBitmap(bmp)
                binding.avatarInitials.visibility = View.GONE
            }
        }
    }

    private fun loadMeSummary() {
        val ctx = requireContext()
        // Without a token nothing is fetched and the cache keeps its current values.
        val token = Session.token(ctx) ?: return
        val signOutsBefore = signOutCount
        io.execute {
            // Any failure here leaves the cache and profileDirty as they were, so the next
            // onResume tries again if they still call for it.
            try {
                val meRoot = Api.get("/v1/me", token)
                // An answer that lands after a logout belongs to the old account, so it is dropped
                // and neither the caches nor the session take it.
                if (signOutCount != signOutsBefore) return@execute
                val u = meRoot.getAsJsonObject("user")
                val nick = optString(u, "nickname").trim()
                val sub = nick
                val avatarPath = optString(u, "avatarUrl").ifEmpty { optString(u, "avatar_url") }
                // For example, nickname " alice " trims to "alice" and gives "A", while an empty
                // nickname falls through to "IM".
                val initials = when {
                    nick.isNotEmpty() -> nick.take(1).uppercase()
                    sub.isNotEmpty() -> sub.take(1).uppercase()
                    else -> "IM"
                }
                // A missing id reads as 0 and is not saved, which leaves any stored id in place.
                val uid = u.get("id")?.asInt ?: 0
                if (uid > 0) Session.saveUserId(ctx, uid)
                // A missing or JSON-null flag is saved as false.
                val canSendRp = u.get("canSendRedPacket")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
                Session.saveCanSendRedPacket(ctx, canSendRp)
                cachedNick = nick
                cachedSub = sub
                cachedInitials = initials
                cachedAvatarPath = avatarPath
                // The cache is written before the UI post, so it is kept even if the view has
                // already been destroyed.
                profileDirty = false
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    binding.meNickname.text = nick.ifEmpty { getString(R.string.me_profile_card_hint) }
                    binding.meSubtitle.text = sub
                    binding.avatarInitials.text = initials
                }
                // This runs on the worker thread, and any download it needs is queued behind the
                // current task.
                loadMeAvatar(avatarPath)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Has three outcomes: a blank path shows the initials, a cached bitmap shows at once, and
     * anything else downloads on the worker and then shows the bitmap or falls back to the
     * initials on null or error.
     */
    private fun loadMeAvatar(path: String) {
        val p = path.trim()
        if (p.isEmpty()) {
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                binding.meAvatar.setImageDrawable(null)
                binding.avatarInitials.visibility = View.VISIBLE
            }
            return
        }
        AvatarBitmapCache.get(p)?.let { cached ->
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                binding.meAvatar.setImageBitmap(cached)
                binding.avatarInitials.visibility = View.GONE
            }
            return
        }
        io.execute {
            try {
                val bmp = AvatarRemoteLoader.fetchAvatarToCache(p)
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    if (bmp != null) {
                        binding.meAvatar.setImageBitmap(bmp)
                        binding.avatarInitials.visibility = View.GONE
                    } else {
                        binding.meAvatar.setImageDrawable(null)
                        binding.avatarInitials.visibility = View.VISIBLE
                    }
                }
            } catch (_: Exception) {
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    binding.meAvatar.setImageDrawable(null)
                    binding.avatarInitials.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Calling shutdown lets tasks already queued finish but rejects later execute calls; a
     * rejection raised inside the summary task is swallowed by its catch.
     */
    override fun onDestroy() {
        // The worker thread ends with the fragment.
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        @Volatile
        var profileDirty: Boolean = false

        /** Counts logouts, so a fetch can tell that one happened while it ran. */
        @Volatile
        private var signOutCount = 0

        /**
         * These live in the companion so they outlive any one fragment instance; they are written
         * on the worker thread and read on the UI thread.
         */
        private var cachedNick: String? = null
        private var cachedSub: String? = null
        private var cachedInitials: String? = null
        private var cachedAvatarPath: String? = null

        /**
         * Makes the next onResume refetch even when a summary is already cached.
         */
        fun invalidateProfileCache() {
            profileDirty = true
        }
    }
}
