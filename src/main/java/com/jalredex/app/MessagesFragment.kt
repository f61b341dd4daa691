/*
 * Shows the conversation list tab and keeps it filled from three sources in turn: the companion's
 * in-memory snapshot, the Room conversation table, and GET /v1/conversations, whose result
 * replaces both the table and the list. A Room flow of each conversation's last stored message
 * overlays the preview and time of any row whose local seq is newer than the server's. Every
 * source ends in renderConversationButtons, which rebuilds all row views from allRows filtered by
 * the toolbar query. Network loads run on one worker thread, and overlapping calls are folded into
 * one follow-up by two flags under a lock. Realtime inbox events and onResume trigger reloads; the
 * listener is removed in onDestroyView and the executor is shut down in onDestroy.
 */
package com.jalredex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.FragmentMessagesBinding
import com.jalredex.app.db.AppDatabase
import com.jalredex.app.db.ChatMessageEntity
import com.jalredex.app.db.ConversationMappers
import com.jalredex.app.db.ConversationMappers.ConvRow

import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.math.max

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * 消息 Tab：对话列表（Room 缓存首屏 + 异步校正 + 实时新消息时刷新）。
 */
class MessagesFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so every callback that can arrive
     * later checks this field before touching views.
     */
    private var _binding: FragmentMessagesBinding? = null
    /**
     * Throws once the view is destroyed, which is why async paths test _binding first instead of
     * using this getter.
     */
    private val binding get() = _binding!!
    /**
     * A single thread runs DB reads, network loads and preference PATCHes in submission order. For
     * example, the DB read queued in onViewCreated finishes before the network load queued right
     * after it starts.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var db: AppDatabase
    /**
     * Unregister callback returned by registerInboxRefresh; it is called and cleared in
     * onDestroyView.
     */
    private var removeInboxListener: (() -> Unit)? = null
    /**
     * List currently shown, in the order its source returned it; it is assigned on the UI thread
     * together with cachedRows.
     */
    private var allRows: List<ConvRow> = emptyList()
    /**
     * Keyed by conversation id and replaced whole on each emission of the Room flow; it is empty
     * until the first emission.
     */
    private var localTailByCid: Map<Int, LocalConvTail> = emptyMap()

    /**
     * seq is compared with the server's lastSeq, preview is already built for display, and atRaw
     * is the raw createdAt string, empty when the payload lacks it.
     */
    private data class LocalConvTail(val seq: Int, val preview: String, val atRaw: String)
    /** 并发 HTTP 合并：加载进行中再次请求时，结束后补一次加载 */
    @Volatile private var loadInFlight = false
    /**
     * Set when a load is requested while another is running; the finally block consumes it, so any
     * number of overlapping calls collapse into one extra load.
     */
    @Volatile private var reloadAfterFlight = false
    /**
     * Stored lowercased with Locale.ROOT and matched against an equally lowercased haystack, which
     * makes the filter case-insensitive; an empty value shows every row.
     */
    private var convFilterQuery = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned root.
        _binding = FragmentMessagesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StarRoadUi.bindToolbarTitleInline(
            binding.toolbar,
            R.string.tab_messages,
            R.string.page_subtitle_messages
        )
        // The menu is inflated first, so its items exist before the search setup and the click
        // listener refer to their ids.
        binding.toolbar.inflateMenu(R.menu.menu_messages)
        StarRoadUi.setupToolbarSearch(
            binding.toolbar,
            R.id.action_filter_conv,
            R.string.search_conversations_hint
        ) { q ->
            convFilterQuery = q.lowercase(Locale.ROOT)
            // Each change of the query rebuilds the whole list from allRows; no data is reloaded.
            renderConversationButtons()
        }
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_messages_more) {
                // Posted so the anchor lookup runs on a later pass of the UI loop rather than
                // inside the click dispatch.
                binding.toolbar.post {
                    val anchor = StarRoadUi.findToolbarActionAnchor(binding.toolbar, R.id.action_messages_more)
                    showMessagesOverflowMenu(anchor)
                }
                true
            } else {
                // Other items are not consumed here, so their handling is left to whatever else is
                // bound to them.
                false
            }
        }

        // Every realtime inbox refresh calls loadConversations, and a burst of events is merged by
        // the in-flight flags.
        removeInboxListener = GlobalRealtime.registerInboxRefresh { loadConversations() }
        // Must be assigned before the observer and the local load below, which read it on other
        // paths.
        db = AppDatabase.getInstance(requireContext())

        // cachedRows lives in the companion and outlives this view, so a recreated view paints the
        // last list at once instead of an empty one.
        val snap = cachedRows
        if (snap != null) {
            allRows = snap
            renderConversationButtons()
        }
        // Order matters: the observer is started first, then the DB read and the network load are
        // queued, and the single-thread executor runs them in that order.
        startLocalMessageTailObserver()
        loadLocalConversationsFromDb()
        loadConversations()
    }

    /**
     * 观察 Room 中每个会话的最后一条消息；seq > 服务端 lastSeq 时，以本地为准更新副标题。
     */
    private fun startLocalMessageTailObserver() {
        // Collection is tied to the view lifecycle: repeatOnLifecycle cancels it below STARTED and
        // restarts it on return, so each restart re-reads the current tails.
        val owner = viewLifecycleOwner
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                db.chatMessageDao().observeLastMessagePerConversation().collect { list ->
                    localTailByCid = buildLocalTailMap(list)
                    // An emission can race with view teardown, so rendering is skipped once the
                    // binding is gone.
                    if (_binding != null) renderConversationButtons()
                }
            }
        }
    }

    /**
     * Parses each entity's JSON payload; rows that fail to parse are skipped, so that conversation
     * keeps its server preview. If two entities share a conversationId, the later one wins.
     */
    private fun buildLocalTailMap(list: List<ChatMessageEntity>): Map<Int, LocalConvTail> {
        val m = HashMap<Int, LocalConvTail>(list.size)
        for (e in list) {
            val o = try {
                JsonParser.parseString(e.jsonPayload).asJsonObject
            } catch (_: Exception) {
                continue
            }
            val preview = inboxPreviewFromMessageJson(o)
            // A missing or JSON-null createdAt yields an empty string, which effectiveLastAtLabel
            // treats as a signal to keep the server label.
            val atRaw = o.get("createdAt")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
            m[e.conversationId] = LocalConvTail(e.seq, preview, atRaw)
        }
        return m
    }

    /** 由本地消息 JSON 生成列表预览（含 system / red_packet） */
    private fun inboxPreviewFromMessageJson(m: JsonObject): String {
        // A missing type becomes an empty string and falls through to the plain-text branch.
        val type = m.get("type")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val raw = m.get("content")?.takeIf { !it.isJsonNull }?.asString ?: ""
        // Text and media previews use at most the first 80 characters, trimmed, while system and
        // red_packet get the full raw content. Media types with empty content show a placeholder
        // label instead.
        val c = raw.take(80).trim()
        return when (type) {
            "system" -> SystemMessageFormat.preview(raw)
            "red_packet" -> RedPacketFormat.inboxPreview(raw)
            "file" -> c.ifEmpty { "[文件]" }
            "audio" -> c.ifEmpty { "[语音]" }
            "image" -> c.ifEmpty { "[图片]" }
            "video" -> c.ifEmpty { "[视频]" }
            else -> c
        }
    }

    /**
     * Local data wins only when strictly newer. With server lastSeq 41, a local tail at seq 42
     * gives the local preview, while a tail at 41 keeps the server one. Dissolved groups always
     * use the server preview.
     */
    private fun effectivePreview(row: ConvRow): String {
        if (row.groupDissolved) return normalizePreview(row.preview)
        val l = localTailByCid[row.cid] ?: return normalizePreview(row.preview)
        if (l.seq > row.lastSeqFromServer) return normalizePreview(l.preview)
        return normalizePreview(row.preview)
    }

    /**
     * Same rule as effectivePreview, but the local time is also used only when atRaw is non-empty;
     * otherwise the server label stays.
     */
    private fun effectiveLastAtLabel(row: ConvRow): String {
        if (row.groupDissolved) return row.lastAtLabel
        val l = localTailByCid[row.cid] ?: return row.lastAtLabel
        if (l.seq > row.lastSeqFromServer && l.atRaw.isNotEmpty()) {
            return TimeFormats.formatConversationPreview(l.atRaw)
        }
        return row.lastAtLabel
    }

    /**
     * On first display this follows the call in onViewCreated; if that load is still running, this
     * one becomes the single follow-up load.
     */
    override fun onResume() {
        super.onResume()
        GlobalRealtime.ensureConnected(requireContext())
        // The DB is re-read only when nothing is shown, so a shown list is not replaced by a
        // possibly older table snapshot.
        if (allRows.isEmpty()) loadLocalConversationsFromDb()
        loadConversations()
    }

    override fun onDestroyView() {
        // The listener is registered once per view in onViewCreated, so it is removed per view
        // here to avoid stacking listeners across view recreations.
        removeInboxListener?.invoke()
        removeInboxListener = null
        super.onDestroyView()
        // After this point, queued callbacks see a null binding and do nothing.
        _binding = null
    }

    override fun onDestroy() {
        // The worker thread ends with the fragment.
        io.shutdown()
        super.onDestroy()
    }

    /** 根据 [allRows] + 搜索词绘制对话列表 */
    private fun renderConversationButtons() {
        // Reached from async paths that may complete after the view is gone.
        if (_binding == null) return
        val q = convFilterQuery
        // Full rebuild with no view reuse, so the cost grows with the number of rows.
        binding.convContainer.removeAllViews()
        val ctx = requireContext()
        val dp = resources.displayMetrics.density
        var shown = 0
        for (row in allRows) {
            val prev = effectivePreview(row)
            val timeLab = effectiveLastAtLabel(row)
            // Search covers the name, the effective preview and the time label, so a locally newer
            // preview is searchable too.
            val hay = "${row.name}\n$prev\n$timeLab".lowercase(Locale.ROOT)
            if (q.isNotEmpty() && !hay.contains(q)) continue
            val titleLine = buildString {
                if (row.pinned) append("📌 ")
                if (row.muted) append("🔕 ")
                append(row.name)
            }
            // Pixel sizes from dp; at density 2.0, padH is 32, avSize 96, gap 24 and dividerStart
            // 152.
            val padH = (16 * dp).toInt()
            val padV = (12 * dp).toInt()
            val avSize = (48 * dp).toInt()
            val gap = (12 * dp).toInt()
            val cornerSq = 4f * dp
            // Equals the text column's start offset, so the divider runs under the text and leaves
            // the avatar column clear.
            val dividerStart = padH + avSize + gap

            val avatar = ShapeableImageView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(avSize, avSize)
                scaleType = ImageView.ScaleType.CENTER_CROP
                strokeWidth = 0f
                shapeAppearanceModel = ShapeAppearanceModel.builder()
                    .setAllCorners(CornerFamily.ROUNDED, cornerSq).build()
            }
            bindConversationAvatar(avatar, row)

            val avatarFrame = FrameLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(avSize, avSize)
                clipChildren = false
                addView(avatar)
            }

            val textCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all width left beside the
                // avatar.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = gap }
            }
            val topRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(ctx).apply {
                        text = titleLine
                        textSize = 17f
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setTextColor(
                            ContextCompat.getColor(ctx, R.color.text_primary)
                        )
                        // Weighted title lets the time label keep its natural width while a long
                        // title is ellipsized.
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    }
                )
                addView(
                    TextView(ctx).apply {
                        text = timeLab
                        textSize = 12f
                        setTextColor(
                            ContextCompat.getColor(ctx, R.color.inbox_time)
                        )
                        setPadding((8 * dp).toInt(), 0, 0, 0)
                    }
                )
            }
            textCol.addView(topRow)
            val previewRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (4 * dp).toInt(), 0, 0)
                addView(
                    TextView(ctx).apply {
                        text = prev
                        textSize = 14f
                        setTextColor(
                            ContextCompat.getColor(ctx, R.color.inbox_preview)
                        )
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    }
                )
                if (row.unread > 0) {
                    // Counts above 99 are capped, e.g. 150 shows "99+" and 7 shows "7".
                    val label = if (row.unread > 99) "99+" else "${row.unread}"
                    // coerceAtLeast keeps the badge padded on low densities; at 0.75, 5 dp
                    // truncates to 3 px and is raised to 5.
                    val badgePadH = (5 * dp).toInt().coerceAtLeast(5)
                    val badgePadV = (1 * dp).toInt().coerceAtLeast(1)
                    addView(
                        TextView(ctx).apply {
                            text = label
                            textSize = 11f
                            typeface = Typeface.DEFAULT_BOLD
                            gravity = Gravity.CENTER
                            setTextColor(
                                ContextCompat.getColor(ctx, android.R.color.white)
                            )
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                // A radius far above half the badge height rounds the ends fully
                                // into a pill.
                                cornerRadius = 999f
                                setColor(
                                    ContextCompat.getColor(ctx, R.color.error_light)
                                )
                            }
                            setPadding(badgePadH, badgePadV, badgePadH, badgePadV)
                            minHeight = (18 * dp).toInt()
                            minWidth = (18 * dp).toInt()
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { marginStart = (8f * dp).toInt() }
                    )
                }
            }
            textCol.addView(previewRow)

            val itemRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padH, padV, padH, padV)
                minimumHeight = (64 * dp).toInt()
                // The row is kept in the tag, and the click listener reads it back to build the
                // chat intent.
                tag = row
                isClickable = true
                isFocusable = true
                foreground = ContextCompat.getDrawable(ctx, android.R.drawable.list_selector_background)
                setOnClickListener { v ->
                    val r = v.tag as ConvRow
                    startActivity(
                        Intent(ctx, ChatActivity::class.java)
                            .putExtra("conversationId", r.cid)
                            .putExtra("title", r.name)
                            .putExtra("convKind", r.kind)
                            .putExtra("dissolved", r.groupDissolved)
                    )
                }
                setOnLongClickListener { v ->
                    val tok = Session.token(ctx) ?: return@setOnLongClickListener true
                    showConvPrefsMenu(v, row, tok)
                    true
                }
                addView(avatarFrame)
                addView(textCol)
            }

            val rowWrap = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(itemRow, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                addView(
                    View(ctx).apply {
                        setBackgroundColor(
                            ContextCompat.getColor(ctx, R.color.inbox_divider)
                        )
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        max(1, (0.5f * dp).toInt())
                    ).apply { marginStart = dividerStart }
                )
            }
            binding.convContainer.addView(
                rowWrap,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            shown++
        }
        // Distinguishes an empty list from a filter that hid every row.
        if (shown == 0) {
            binding.convContainer.addView(
                StarRoadUi.emptyHint(
                    ctx,
                    if (allRows.isEmpty()) getString(R.string.messages_list_empty)
                    else getString(R.string.messages_filter_empty)
                )
            )
        }
    }

    /**
     * The image view's tag holds the path being loaded; an async result is applied only if the
     * binding still exists and the tag still equals that path. Group and one-to-one rows differ
     * only in placeholder: groups get a padded, accent-tinted contacts icon, and others get a
     * muted person icon.
     */
    private fun bindConversationAvatar(iv: ShapeableImageView, row: ConvRow) {
        val ctx = requireContext()
        val dp = resources.displayMetrics.density
        val mutedGray = ContextCompat.getColor(ctx, R.color.text_muted)
        val pad = (10 * dp).toInt()
        if (row.kind == "group") {
            iv.setPadding(0, 0, 0, 0)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
            val path = row.avatarPath.trim()
            if (path.isEmpty()) {
                iv.tag = null
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                iv.setPadding(pad, pad, pad, pad)
                iv.setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ic_tab_contacts))
                iv.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, R.color.accent)
                )
            } else {
                iv.tag = path
                iv.imageTintList = null
                // A cache hit is drawn immediately without going through the remote loader.
                val cached = AvatarBitmapCache.get(path)
                if (cached != null) {
                    if (iv.tag == path) {
                        iv.setImageBitmap(cached)
                        iv.imageTintList = null
                    }
                } else {
                    // On a miss the fetch runs off the UI thread, and any exception becomes null,
                    // which leads to the placeholder.
                    AvatarRemoteLoader.execute {
                        val bmp = try {
                            AvatarRemoteLoader.fetchAvatarToCache(path)
                        } catch (_: Exception) {
                            null
                        }
                        // If the fragment is detached, activity is null and the result is dropped.
                        activity?.runOnUiThread {
                            if (_binding == null || iv.tag != path) return@runOnUiThread
                            if (bmp != null) {
                                iv.setImageBitmap(bmp)
                                iv.imageTintList = null
                            } else {
                                // Clearing the tag on failure makes any later result for this path
                                // skip this view.
                                iv.tag = null
                                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                                iv.setPadding(pad, pad, pad, pad)
                                iv.setImageDrawable(
                                    AppCompatResources.getDrawable(ctx, R.drawable.ic_tab_contacts)
                                )
                                iv.imageTintList = ColorStateList.valueOf(
                                    ContextCompat.getColor(ctx, R.color.accent)
                                )
                            }
                        }
                    }
                }
            }
        } else {
            iv.setPadding(0, 0, 0, 0)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
            val path = row.avatarPath.trim()
            if (path.isEmpty()) {
                iv.tag = null
                iv.setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ic_tab_me))
                iv.imageTintList = ColorStateList.valueOf(mutedGray)
            } else {
                iv.tag = path
                iv.imageTintList = null
                val cached = AvatarBitmapCache.get(path)
                if (cached != null) {
                    if (iv.tag == path) {
                        iv.setImageBitmap(cached)
                        iv.imageTintList = null
                    }
                } else {
                    AvatarRemoteLoader.execute {
                        val bmp = try {
                            AvatarRemoteLoader.fetchAvatarToCache(path)
                        } catch (_: Exception) {
                            null
                        }
                        activity?.runOnUiThread {
                            if (_binding == null || iv.tag != path) return@runOnUiThread
                            if (bmp != null) {
                                iv.setImageBitmap(bmp)
                                iv.imageTintList = null
                            } else {
                                // Unlike the group path, the fallback here keeps center-crop and
                                // no padding.
                                iv.setImageDrawable(
                                    AppCompatResources.getDrawable(ctx, R.drawable.ic_tab_me)
                                )
                                iv.imageTintList = ColorStateList.valueOf(mutedGray)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each entry only launches an activity; adding a friend passes a flag asking FriendsActivity
     * to open its add screen.
     */
    private fun showMessagesOverflowMenu(anchor: View) {
        val ctx = requireContext()
        StarRoadPopup.show(
            anchor,
            listOf(
                StarRoadPopup.Item(
                    getString(R.string.contacts_create_group),
                    R.drawable.ic_row_group_add
                ) {
                    startActivity(Intent(ctx, CreateGroupActivity::class.java))
                },
                StarRoadPopup.Item(
                    getString(R.string.add_friend),
                    R.drawable.ic_row_person_add
                ) {
                    startActivity(Intent(ctx, FriendsActivity::class.java).putExtra("openAddFriend", true))
                },
                StarRoadPopup.Item(
                    getString(R.string.add_friend_by_scan),
                    R.drawable.ic_row_qr_scan
                ) {
                    startActivity(Intent(ctx, ScanQrActivity::class.java))
                },
            )
        )
    }

    /**
     * Each item sends the opposite of the pinned or muted value captured when the menu was built,
     * as a PATCH on the worker thread. It reloads the list on success and toasts the exception
     * message on failure.
     */
    private fun showConvPrefsMenu(anchor: View, row: ConvRow, token: String) {
        val ctx = requireContext()
        val pm = PopupMenu(ctx, anchor)
        pm.menu.add(if (row.pinned) R.string.conv_unpin else R.string.conv_pin).setOnMenuItemClickListener {
            io.execute {
                try {
                    val body = JsonObject().apply { addProperty("pinned", !row.pinned) }
                    Api.patch("/v1/conversations/${row.cid}/prefs", body, token)
                    // The list is reloaded instead of edited locally, so it reflects the server's
                    // response.
                    activity?.runOnUiThread { loadConversations() }
                } catch (e: Exception) {
                    activity?.runOnUiThread { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
                }
            }
            true
        }
        pm.menu.add(if (row.muted) R.string.conv_unmute else R.string.conv_mute).setOnMenuItemClickListener {
            io.execute {
                try {
                    val body = JsonObject().apply { addProperty("muted", !row.muted) }
                    Api.patch("/v1/conversations/${row.cid}/prefs", body, token)
                    activity?.runOnUiThread { loadConversations() }
                } catch (e: Exception) {
                    activity?.runOnUiThread { Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show() }
                }
            }
            true
        }
        pm.show()
    }

    /**
     * Reads the Room table on the worker thread. An empty table leaves the current list untouched,
     * and errors are swallowed so the network load still decides.
     */
    private fun loadLocalConversationsFromDb() {
        io.execute {
            try {
                val entities = db.conversationDao().getAllSorted()
                if (entities.isEmpty()) return@execute
                val rows = entities.map { e -> ConversationMappers.entityToConvRow(e) }
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    allRows = rows
                    cachedRows = rows
                    renderConversationButtons()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Keeps allRows and cachedRows in step before rendering.
     */
    private fun applyConversationList(rows: List<ConvRow>) {
        allRows = rows
        cachedRows = rows
        renderConversationButtons()
    }

    private fun loadConversations() {
        val ctx = requireContext()
        // Without a token nothing runs and the flags stay untouched.
        val token = Session.token(ctx) ?: return
        // The flags are read and written under one lock on both threads, so a call cannot see a
        // load in flight that has already passed its follow-up check.
        synchronized(this) {
            if (loadInFlight) {
                reloadAfterFlight = true
                return
            }
            loadInFlight = true
        }
        io.execute {
            try {
                try {
                    val res = Api.get("/v1/conversations", token)
                    // A missing items array ends the task quietly, and the finally block still
                    // clears the flag.
                    val items = res.getAsJsonArray("items") ?: return@execute
                    val rows = ConversationMappers.parseApiItems(items)
                    // A response with items that all fail to parse is treated as bad: nothing is
                    // written and the list is kept. For example, 5 items giving 0 rows returns
                    // here.
                    if (items.size() > 0 && rows.isEmpty()) return@execute
                    val entities = ConversationMappers.apiItemsToEntities(items)
                    // Non-empty rows replace the table. An empty response with nothing shown
                    // clears it, and an empty response while a list is shown leaves the table as
                    // it was.
                    when {
                        rows.isNotEmpty() -> db.conversationDao().replaceAll(entities)
                        allRows.isEmpty() -> db.conversationDao().replaceAll(emptyList())
                        else -> { /* 本次无有效项且内存已有列表：保留 SQLite 原缓存 */ }
                    }
                    activity?.runOnUiThread {
                        if (_binding == null) return@runOnUiThread
                        // Mirrors the table rule: an empty response over a shown list only
                        // re-renders, so local tails and the filter still apply.
                        if (rows.isEmpty() && allRows.isNotEmpty()) {
                            renderConversationButtons()
                        } else {
                            applyConversationList(rows)
                        }
                    }
                    // LinkedHashSet removes duplicate avatar URLs while keeping first-seen order;
                    // the prefetch starts after the UI update has been posted.
                    val avatarUrls = LinkedHashSet<String>()
                    for (r in rows) {
                        val u = r.avatarPath.trim()
                        if (u.isNotEmpty()) avatarUrls.add(u)
                    }
                    AvatarRemoteLoader.prefetchUrls(avatarUrls)
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        if (_binding == null) return@runOnUiThread
                        // With nothing shown, the raw error message is shown at length; with a
                        // list on screen, a short generic notice appears and the list stays.
                        if (allRows.isEmpty()) {
                            Toast.makeText(ctx, e.message, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(
                                ctx,
                                getString(R.string.messages_list_load_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                            renderConversationButtons()
                        }
                    }
                }
            } finally {
                // Runs on every exit, including early returns. The flag is cleared under the same
                // lock the caller uses, and at most one follow-up load is posted.
                synchronized(this@MessagesFragment) {
                    loadInFlight = false
                    if (reloadAfterFlight) {
                        reloadAfterFlight = false
                        // Posted to the UI thread because loadConversations calls requireContext;
                        // if the activity is gone, the follow-up is dropped.
                        activity?.runOnUiThread { loadConversations() }
                    }
                }
            }
        }
    }

    companion object {
        @Volatile
        internal var cachedRows: List<ConvRow>? = null

        /** 与 [inboxPreviewFromMessageJson] 类似，对服务端/SQLite 里残留字符串做清洗。 */
        internal fun normalizePreview(s: String): String {
            // The trim is used only for the JSON check; other strings are returned untrimmed, with
            // only the red packet label replaced.
            val t = s.trim()
            if (t.startsWith("{") && t.contains("\"kind\"")) {
                return SystemMessageFormat.preview(t)
            }
            return s.replace("[微信红包]", "[星路红包]")
        }
    }
}
