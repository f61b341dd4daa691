/*
 * Provides a singleton HTTP layer that sends JSON, multipart and raw GET requests to a
 * configurable base URL through one OkHttp client, returning parsed JSON objects. init must run
 * first: it keeps the application context and builds the client with a disk cache and a 30-second
 * call timeout, and every request path goes through httpClient, which throws until then. Requests
 * that carry auth go through exec, which buffers the body and attaches the session's current
 * token. On a 401, exec refreshes the token once via doRefresh and replays the buffered request.
 * Non-2xx replies become IOExceptions carrying the best message the body offers.
 */
package com.jalredex.app.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalredex.app.Session
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

object Api {
    /**
     * Read on every access, so a system property set at runtime applies to the next request;
     * otherwise the fixed default host is used.
     */
    val BASE_URL: String get() = System.getProperty("jalredex.baseUrl") ?: "https://im.chatservice.example"

    private val gson = Gson()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes for the on-disk response cache.
     */
    private const val HTTP_CACHE_BYTES = 100L * 1024 * 1024

    /**
     * Holds the application context, not the caller's, and is null until init runs; while null,
     * doRefresh returns false and exec sends no token.
     */
    private var appCtx: Context? = null

    private var client: OkHttpClient? = null

    /** 必须在进程启动后、发起任何请求前调用一次 */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        val cacheDir = File(appCtx!!.cacheDir, "http_cache")
        client = OkHttpClient.Builder()
            .cache(Cache(cacheDir, HTTP_CACHE_BYTES))
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun httpClient(): OkHttpClient =
        client ?: error("Api.init() must be called before use")

    /**
     * Exchanges the stored refresh token for a new access token and saves it. Returns false when
     * init has not run, no refresh token is stored, the call throws IOException, the status is not
     * 2xx, or accessToken is missing or blank. It calls the client directly rather than exec, so a
     * 401 here cannot start another refresh.
     */
    private fun doRefresh(): Boolean {
        val ctx = appCtx ?: return false
        val rt = Session.refreshToken(ctx) ?: return false
        val body = gson.toJson(mapOf("refreshToken" to rt))
        val req = Request.Builder()
            .url("$BASE_URL/v1/auth/refresh")
            .post(body.toRequestBody(jsonMedia))
            .build()
        return try {
            httpClient().newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Malformed or empty bodies become null instead of throwing, so they fall through
                // to the false branch.
                val jo = try {
                    gson.fromJson(text, JsonObject::class.java)
                } catch (_: Exception) {
                    null
                }
                val at = jo?.get("accessToken")?.asString
                if (!resp.isSuccessful || at.isNullOrBlank()) false
                else {
                    Session.saveAccess(ctx, at)
                    true
                }
            }
        } catch (_: IOException) {
            false
        }
    }

    @Throws(IOException::class)
    private fun snapshotRequest(req: Request): Pair<ByteArray?, MediaType?> {
        val ob = req.body ?: return null to null
        val buf = Buffer()
        ob.writeTo(buf)
        return buf.readByteArray() to ob.contentType()
    }

    /**
     * Blank text, invalid JSON, or a top-level array or primitive all yield an empty JsonObject,
     * so callers never receive null.
     */
    private fun parseResponseBodyToJsonObject(text: String): JsonObject {
        val t = text.trim()
        if (t.isEmpty()) return JsonObject()
        return try {
            val el = JsonParser.parseString(t)
            if (el.isJsonObject) el.asJsonObject else JsonObject()
        } catch (_: Exception) {
            JsonObject()
        }
    }

    /**
     * Accepts both {"error":{"message":"..."}} and {"error":"..."}. Returns null when error is
     * absent, an array, or an object with no usable message.
     */
    private fun errorMessageFromBody(jo: JsonObject): String? {
        val err = jo.get("error") ?: return null
        return if (err.isJsonObject) {
            err.asJsonObject.get("message")?.takeIf { !it.isJsonNull }?.asString
        } else if (err.isJsonPrimitive) {
            err.asString
        } else {
            null
        }
    }

    /**
     * Keeps the method, URL and other headers but swaps in the buffered body and replaces
     * Authorization: a null bearer removes it, otherwise it becomes "Bearer <token>".
     */
    private fun rebuild(
        req: Request,
        bytes: ByteArray?,
        mediaType: MediaType?,
        bearer: String?,
    ): Request {
        val rb =
            req.newBuilder()
                .removeHeader("Authorization")
        if (bearer != null) rb.header("Authorization", "Bearer $bearer")
        val body: RequestBody? =
            when {
                bytes == null -> null
                mediaType != null -> bytes.toRequestBody(mediaType)
                else -> bytes.toRequestBody()
            }
        return rb.method(req.method, body).build()
    }

    @Throws(IOException::class)
    private fun exec(
        req: Request,
        hadAuth: Boolean,
        isRetry: Boolean = false,
    ): JsonObject {
        val (bytes, mediaType) = snapshotRequest(req)
        val ctx = appCtx
        // The caller's Authorization header is always replaced. With hadAuth and init done, the
        // session token is used; otherwise the header is dropped.
        val callReq =
            rebuild(
                req,
                bytes,
                mediaType,
                if (hadAuth && ctx != null) Session.token(ctx) else null,
            )
        return httpClient().newCall(callReq).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val jo = parseResponseBodyToJsonObject(text)

            // The replay passes isRetry = true, so a second 401 reaches the error branch instead
            // of refreshing again. Because this return sits inside use, the first response stays
            // open until the retry finishes.
            if (resp.code == 401 && hadAuth && !isRetry && ctx != null && doRefresh()) {
                val t2 = Session.token(ctx) ?: throw IOException("未登录")
                val retryReq = rebuild(req, bytes, mediaType, t2)
                return exec(retryReq, true, true)
            }

            // Message precedence: {"error":{"message":"bad"}} gives "bad", {"message":"x"} gives
            // "x", an empty 502 gives "HTTP 502", and any other body gives its raw text.
            if (!resp.isSuccessful) {
                val msg =
                    errorMessageFromBody(jo)
                        ?: jo.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                        ?: text.ifBlank { "HTTP ${resp.code}" }
                throw IOException(msg)
            }
            jo
        }
    }

    @Throws(IOException::class)
    fun post(path: String, body: Any?, bearer: String?): JsonObject {
        // A null body is sent as "{}" rather than an empty payload.
        val json = body?.let { gson.toJson(it) } ?: "{}"
        val req = Request.Builder()
            .url(BASE_URL + path)
            .post(json.toRequestBody(jsonMedia))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return exec(req, hadAuth = bearer != null)
    }

    @Throws(IOException::class)
    fun delete(path: String, bearer: String?): JsonObject {
        val req = Request.Builder()
            .url(BASE_URL + path)
            .delete()
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return exec(req, hadAuth = bearer != null)
    }

    @Throws(IOException::class)
    fun get(path: String, bearer: String?): JsonObject {
        val req = Request.Builder()
            .url(BASE_URL + path)
            .get()
            .header("Cache-Control", "no-cache")
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return exec(req, hadAuth = bearer != null)
    }

    /** 无需 Bearer 的 GET */
    @Throws(IOException::class)
    fun getPublic(path: String): JsonObject {
        val req = Request.Builder()
            .url(BASE_URL + path)
            .get()
            .build()
        // With hadAuth false, exec strips any Authorization header and never refreshes on 401.
        return exec(req, hadAuth = false)
    }

    @Throws(IOException::class)
    fun patch(path: String, body: Any?, bearer: String?): JsonObject {
        val json = body?.let { gson.toJson(it) } ?: "{}"
        val req = Request.Builder()
            .url(BASE_URL + path)
            .patch(json.toRequestBody(jsonMedia))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        return exec(req, hadAuth = bearer != null)
    }

    /** multipart/form-data，字段名 file */
    @Throws(IOException::class)
    fun postUpload(bearer: String, fileName: String, mime: String, bytes: ByteArray): JsonObject {
        // The whole file sits in memory, and exec copies the encoded multipart body once more into
        // its snapshot.
        val part = bytes.toRequestBody(mime.toMediaType())
        val body =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, part)
                .build()
        val req =
            Request.Builder()
                .url("$BASE_URL/v1/uploads")
                .post(body)
                .header("Authorization", "Bearer $bearer")
                .build()
        // hadAuth=true：上传已带 Bearer，遇 401 时由 exec 内统一走 refresh 重试
        return exec(req, hadAuth = true)
    }

    @Throws(IOException::class)
    fun getPublicBytes(pathOrUrl: String): ByteArray {
        // Any value starting with "http", https included, is used as an absolute URL; anything
        // else is appended to BASE_URL. This bypasses exec, so there is no auth, refresh or JSON
        // parsing, and a missing body yields an empty array.
        val url = if (pathOrUrl.startsWith("http")) pathOrUrl else BASE_URL + pathOrUrl
        val req = Request.Builder().url(url).get().build()
        httpClient().newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            return resp.body?.bytes() ?: ByteArray(0)
        }
    }
}
