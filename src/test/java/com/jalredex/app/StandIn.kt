package com.jalredex.app

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.ChatServer

/**
 * The stand-in chat server (stubs/server) for the tests: started once per JVM on a free port, with
 * System property jalredex.baseUrl pointing the app's Api at it. Call [start] from a
 * `@BeforeClass` so the property is set before Robolectric creates ShejiaoApp. The helpers set up
 * "the other users" over plain HTTP.
 */
object StandIn {
    val server: ChatServer by lazy {
        ChatServer.start(0).also { System.setProperty("jalredex.baseUrl", "http://127.0.0.1:${it.port()}") }
    }

    fun start(): ChatServer = server

    /**
     * Forgets all users, messages and tokens (test isolation), and the app-side singletons that
     * outlive Robolectric's per-test files: the Room database and FileProvider's cached roots.
     */
    fun reset() {
        server.reset()
        com.jalredex.app.db.AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    data class User(val id: Int, val email: String, val password: String, val accessToken: String, val refreshToken: String)

    private val http = OkHttpClient()
    private val seq = AtomicInteger()

    /** One call as [token]'s user; a non-2xx answer throws with the server's error message. */
    fun call(method: String, path: String, body: Any? = null, token: String? = null): JsonObject {
        val rb = if (method == "GET") null else Gson().toJson(body ?: JsonObject()).toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("http://127.0.0.1:${server.port()}$path").method(method, rb)
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        http.newCall(req).execute().use { resp ->
            val json = JsonParser.parseString(resp.body!!.string().ifBlank { "{}" }).asJsonObject
            if (!resp.isSuccessful) throw IOException(json.getAsJsonObject("error")?.get("message")?.asString ?: "HTTP ${resp.code}")
            return json
        }
    }

    /** Registers through the real code flow and sets the nickname. */
    fun register(nickname: String, email: String = "u${seq.incrementAndGet()}@test.io", password: String = "secret1"): User {
        val code = call("POST", "/v1/auth/send-register-code", mapOf("email" to email))["_devRegisterCode"].asString
        val t = call("POST", "/v1/auth/register", mapOf("email" to email, "code" to code, "password" to password))
        return user(t, email, password).also { call("PATCH", "/v1/me", mapOf("nickname" to nickname), it.accessToken) }
    }

    /** A new login session (device) of an existing user. */
    fun login(email: String, password: String): User =
        user(call("POST", "/v1/auth/login", mapOf("email" to email, "password" to password)), email, password)

    private fun user(t: JsonObject, email: String, password: String) =
        User(t["userId"].asInt, email, password, t["accessToken"].asString, t["refreshToken"].asString)

    /**
     * Ends a test: runs the main looper until no app or Room code is left running on another thread,
     * signs out ([Session.clear]), then waits out the Room work that the sign-out starts. A late
     * answer would otherwise post to the main looper while Robolectric starts the next test, which
     * runs it before that test's application exists.
     */
    fun finish(ctx: Context) {
        val quiet = {
            Thread.getAllStackTraces().none { (t, stack) ->
                t != Thread.currentThread() && t.name != "GlobalRealtime" &&
                    stack.any { it.className.startsWith("com.jalredex.app.") || it.className.startsWith("androidx.room.") }
            }
        }
        idleUntil("the app's background work", quiet)
        Session.clear(ctx)
        idleUntil("the sign-out's Room work", quiet)
    }

    /** Stores [u]'s tokens and id in the app's Session, as a login would. */
    fun signIn(ctx: Context, u: User) {
        Session.saveTokens(ctx, u.accessToken, u.refreshToken)
        Session.saveUserId(ctx, u.id)
    }

    /** [a] asks, [b] accepts; returns their direct conversation id. */
    fun befriend(a: User, b: User): Int {
        val id = call("POST", "/v1/friends/requests", mapOf("toUserId" to b.id), a.accessToken)["id"].asInt
        call("POST", "/v1/friends/requests/$id/accept", null, b.accessToken)
        return call("GET", "/v1/conversations", null, a.accessToken).getAsJsonArray("items").map { it.asJsonObject }
            .first { it["kind"].asString == "direct" && it["peerUserId"].asInt == b.id }["conversationId"].asInt
    }

    /** [owner] creates a group with [members] (friends of the owner); returns its conversation id. */
    fun createGroup(owner: User, name: String, vararg members: User): Int =
        call("POST", "/v1/groups", mapOf("name" to name, "memberIds" to members.map { it.id }), owner.accessToken)["conversationId"].asInt

    /** Sends a text message; returns the message object. */
    fun send(from: User, conversationId: Int, text: String): JsonObject =
        call("POST", "/v1/conversations/$conversationId/messages", mapOf("type" to "text", "content" to text), from.accessToken)
            .getAsJsonObject("message")
}

/**
 * Runs the main looper until [cond] holds (the server, Room and background work answer on other
 * threads and post back to it), or fails after 30 s of wall time.
 */
internal fun idleUntil(what: String = "condition", cond: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (cond()) return
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
