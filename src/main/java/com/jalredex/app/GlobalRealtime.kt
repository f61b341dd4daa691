/*
 * Keeps one app-wide streaming connection to the realtime endpoint on a daemon thread. It reads
 * newline-separated JSON events and hands each one to the main thread. There, per-conversation
 * message listeners and inbox listeners are called. ensureConnected starts the loop once. After
 * any end or error the loop reconnects following a two-second pause, until stop() or a missing
 * token ends it. Each registration returns a function that removes that listener again.
 */
package com.jalredex.app

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalredex.app.api.Api

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 全局实时连接：GET /v1/realtime 长连接，每行一个 JSON 事件；断开后自动重连，直到 [stop]。
 * 所有监听器都在主线程回调。
 */
object GlobalRealtime {
    private const val RECONNECT_DELAY_MS = 2000L

    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lists let listeners be added or removed, even from inside a callback, while a
     * dispatch iterates them.
     */
    private val inboxListeners = CopyOnWriteArrayList<() -> Unit>()
    private val messageListeners = CopyOnWriteArrayList<Pair<Int, (JsonObject) -> Unit>>()

    /** The stream stays open, so only the connect step has a timeout. */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    /** stop() and each new connection loop bump it; a loop or a posted event of an older one ends. */
    @Volatile private var generation = 0
    /**
     * running and call are read and written only under this object's lock.
     */
    private var running = false
    private var call: Call? = null

    /** 未连接（且未在连接中）时用 Session 的 token 建立连接。 */
    @Synchronized
    fun ensureConnected(ctx: Context) {
        // Calling this while a loop is active or starting does nothing, so screens can call it
        // freely.
        if (running) return
        val appCtx = ctx.applicationContext
        if (Session.token(appCtx) == null) return
        running = true
        // Any older loop that is still sleeping or reading now sees a mismatch and quits.
        val gen = ++generation
        thread(isDaemon = true, name = "GlobalRealtime") { connectLoop(appCtx, gen) }
    }

    fun registerInboxRefresh(listener: () -> Unit): () -> Unit {
        inboxListeners.add(listener)
        return { inboxListeners.remove(listener) }
    }

    /** ChatActivity：只接收本会话的 message 事件，参数为事件中的 message 对象。 */
    fun registerConversationMessages(conversationId: Int, listener: (JsonObject) -> Unit): () -> Unit {
        val entry = conversationId to listener
        messageListeners.add(entry)
        // This removes the first pair equal to this one, so registering the same id and lambda
        // twice needs two removals.
        return { messageListeners.remove(entry) }
    }

    fun refreshInboxNow() {
        // The listeners run on the calling thread, unlike stream events, which are posted to the
        // main thread.
        inboxListeners.forEach { it() }
    }

    @Synchronized
    fun stop() {
        generation++
        running = false
        // Cancelling the running call makes the blocking read in connectLoop throw. The exception
        // is caught, and the generation check then ends that loop.
        call?.cancel()
        call = null
    }

    private fun connectLoop(ctx: Context, gen: Int) {
        while (gen == generation) {
            // A missing token ends the loop; running is then cleared below unless a newer loop
            // exists.
            val token = Session.token(ctx) ?: break
            try {
                val req = Request.Builder()
                    .url(Api.BASE_URL + "/v1/realtime")
                    .header("Authorization", "Bearer $token")
                    .build()
                val c = client.newCall(req)
                // The check happens under the lock, so a stop() between the loop test and here
                // cannot leave a fresh call that nothing cancels.
                synchronized(this) {
                    if (gen != generation) return
                    call = c
                }
                // A non-success response is closed without being read, and the loop retries after
                // the delay.
                c.execute().use { resp ->
                    if (resp.isSuccessful) {
                        val src = resp.body!!.source()
                        while (true) {
                            // null means the server closed the stream, which ends this connection
                            // and leads to a reconnect.
                            val line = src.readUtf8Line() ?: break
                            if (line.isNotBlank()) dispatch(line, gen)
                        }
                    }
                }
            } catch (_: Exception) {
            }
            if (gen != generation) return
            try {
                Thread.sleep(RECONNECT_DELAY_MS)
            } catch (_: InterruptedException) {
                // An interrupted sleep ends the loop for good, unlike stream errors.
                break
            }
        }
        // Only the current generation clears running, so a replaced loop cannot mark its successor
        // as stopped.
        synchronized(this) { if (gen == generation) running = false }
    }

    /** message 事件交给该会话的监听器；message、inbox 等每个事件都通知收件箱监听器。 */
    private fun dispatch(line: String, gen: Int) {
        val ev = try {
            JsonParser.parseString(line).asJsonObject
        } catch (_: Exception) {
            return
        }
        val type = ev.get("type")?.takeIf { !it.isJsonNull }?.asString
        // Only events of type message yield a message object; for every other event msg and cid
        // stay null.
        val msg = if (type == "message") ev.get("message")?.takeIf { it.isJsonObject }?.asJsonObject else null
        val cid = msg?.get("conversationId")?.takeIf { !it.isJsonNull }?.asInt
        main.post {
            // Events posted before stop() but run after it are dropped here.
            if (gen != generation) return@post
            if (msg != null) messageListeners.filter { it.first == cid }.forEach { it.second(msg) }
            inboxListeners.forEach { it() }
        }
    }
}
