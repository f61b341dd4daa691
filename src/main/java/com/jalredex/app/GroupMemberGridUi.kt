/*
 * Renders a group's members as a five-column Android GridLayout of avatar and nickname cells,
 * optionally followed by invite and remove action cells. parseMembers turns a JSON array into
 * ParsedMember values, and populate lays those out. populate clears the grid and places member
 * cells, then action cells, at one running index; attachCell turns that index into a row and
 * column. bindMemberAvatar shows a placeholder at once, or fetches the image bytes on the given
 * executor and posts the decoded bitmap or placeholder back to the view.
 */
package com.jalredex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonArray
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ItemGroupMemberGridActionBinding
import com.jalredex.app.databinding.ItemGroupMemberGridBinding
import java.util.concurrent.Executor

/**
 * 群成员网格：每格 [ item_group_member_grid ]（圆角方形头像 + 昵称），
 * 5 列等宽；成员格之后可按 [GridActions] 追加「邀请」与「移出」操作格。
 */
object GroupMemberGridUi {

    /**
     * In preview mode the whole grid, action cells included, is capped at GRID_COLUMNS *
     * PREVIEW_MAX_ROWS = 15 cells.
     */
    private const val PREVIEW_MAX_ROWS = 3

    const val GRID_COLUMNS = 5

    /**
     * avatarPath is null rather than empty when no usable avatar value exists; role defaults to
     * "member".
     */
    data class ParsedMember(
        val userId: Int,
        val nickname: String,
        val avatarPath: String?,
        val role: String,
    )

    data class GridActions(
        val showInvite: Boolean = false,
        val onInvite: (() -> Unit)? = null,
        val showRemove: Boolean = false,
        val onRemove: (() -> Unit)? = null,
    )

    /** 成员管理：管理员点击他人成员格时回调 [onAdminMenu]。 */
    data class MemberInteraction(
        val admin: Boolean,
        val myUserId: Int,
        val ownerUserId: Int,
        val onAdminMenu: ((View, ParsedMember) -> Unit)? = null,
    )

    /**
     * Each array element must be a JSON object, since asJsonObject is called unconditionally;
     * order is preserved.
     */
    fun parseMembers(context: Context, members: JsonArray): List<ParsedMember> {
        val res = mutableListOf<ParsedMember>()
        for (el in members) {
            val m = el.asJsonObject
            // A missing or JSON-null userId becomes 0, and such entries are dropped by the next
            // line.
            val uid = m.get("userId")?.takeIf { !it.isJsonNull }?.asInt ?: 0
            if (uid == 0) continue
            // A blank or missing nickname falls back to the localized default name.
            val nick =
                m.get("nickname")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                    .ifEmpty { context.getString(R.string.group_member_default_name) }
            // avatarUrl 为空白时回退到 avatar_url
            val avatar =
                m.get("avatarUrl")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                    .ifBlank { m.get("avatar_url")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty() }
                    .trim()
            res.add(ParsedMember(uid, nick, avatar.ifEmpty { null }, m.get("role")?.takeIf { !it.isJsonNull }?.asString ?: "member"))
        }
        return res
    }

    /**
     * Member cells take indices 0 to n-1, followed by invite and then remove; clicks are wired
     * only when interaction is non-null.
     */
    fun populate(
        context: Context,
        grid: GridLayout,
        inflater: LayoutInflater,
        io: Executor,
        members: List<ParsedMember>,
        previewOnly: Boolean,
        actions: GridActions = GridActions(),
        interaction: MemberInteraction? = null,
    ) {
        // Clearing first makes repeated calls replace the grid instead of appending to it.
        grid.removeAllViews()
        grid.columnCount = GRID_COLUMNS
        val actCount = (if (actions.showInvite) 1 else 0) + (if (actions.showRemove) 1 else 0)
        // For example, a preview with both actions allows 15 - 2 = 13 members, so invite lands at
        // index 13 (row 2, col 3) and remove at index 14 (row 2, col 4).
        val maxMembers =
            if (previewOnly) {
                GRID_COLUMNS * PREVIEW_MAX_ROWS - actCount
            } else {
                members.size
            }
        // maxOf guards take() against a negative count.
        val slice = members.take(maxOf(0, maxMembers))
        var cellIndex = 0
        for (member in slice) {
            val cell = ItemGroupMemberGridBinding.inflate(inflater, grid, false)
            cell.memberNickname.text = member.nickname
            bindMemberAvatar(context, io, cell.memberAvatar, member.avatarPath)
            // Row-major placement: index 7 gives col 2, row 1.
            val col = cellIndex % GRID_COLUMNS
            val row = cellIndex / GRID_COLUMNS
            attachCell(grid, cell.root, col, row, context)
            if (interaction != null) {
                // Admins get a clickable cell for every member except themselves, and only when a
                // menu callback exists.
                val canAdmin = interaction.admin &&
                    member.userId != interaction.myUserId &&
                    interaction.onAdminMenu != null
                if (canAdmin) {
                    cell.root.isClickable = true
                    cell.root.foreground = ContextCompat.getDrawable(context, android.R.drawable.list_selector_background)
                    cell.root.setOnClickListener {
                        interaction.onAdminMenu?.invoke(cell.root, member)
                    }
                    cell.root.setOnLongClickListener(null)
                } else {
                    // The else branch explicitly resets clickability, foreground and listeners on
                    // non-admin cells.
                    cell.root.isClickable = false
                    cell.root.foreground = null
                    cell.root.setOnClickListener(null)
                    cell.root.setOnLongClickListener(null)
                }
            }
            cellIndex++
        }
        if (actions.showInvite) {
            addActionCell(
                context,
                grid,
                inflater,
                cellIndex,
                R.drawable.ic_group_grid_add,
                context.getString(R.string.group_invite_action),
                actions.onInvite,
            )
            // Incremented only when invite was added, so remove takes the next free index either
            // way.
            cellIndex++
        }
        if (actions.showRemove) {
            addActionCell(
                context,
                grid,
                inflater,
                cellIndex,
                R.drawable.ic_group_grid_remove,
                context.getString(R.string.group_grid_remove),
                actions.onRemove,
            )
        }
    }

    /**
     * Positions the action cell by index exactly as member cells are positioned; a null onClick
     * makes the cell a clickable no-op.
     */
    private fun addActionCell(
        context: Context,
        grid: GridLayout,
        inflater: LayoutInflater,
        index: Int,
        iconRes: Int,
        label: String,
        onClick: (() -> Unit)?,
    ) {
        val cell = ItemGroupMemberGridActionBinding.inflate(inflater, grid, false)
        cell.actionIcon.setImageResource(iconRes)
        cell.actionLabel.text = label
        cell.root.setOnClickListener { onClick?.invoke() }
        val col = index % GRID_COLUMNS
        val row = index / GRID_COLUMNS
        attachCell(grid, cell.root, col, row, context)
    }

    /**
     * Each cell gets weight 1 on both row and column specs, so the five columns share width
     * equally.
     */
    private fun attachCell(grid: GridLayout, view: View, column: Int, row: Int, context: Context) {
        val dm = context.resources.displayMetrics
        // Margins are in pixels scaled by density: at density 2.0, h is 8px and v is 4px.
        val h = (4 * dm.density).toInt()
        val v = (2 * dm.density).toInt()
        val lp =
            GridLayout.LayoutParams(
                GridLayout.spec(row, 1f),
                GridLayout.spec(column, 1f),
            ).apply {
                // A zero width lets the column weight and FILL_HORIZONTAL decide the cell's width.
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                setGravity(Gravity.FILL_HORIZONTAL)
                setMargins(h, v, h, v)
            }
        view.layoutParams = lp
        grid.addView(view)
    }

    /**
     * Safe to call off populate for any ShapeableImageView; it must be called on the UI thread,
     * because it touches the view before switching to io.
     */
    fun bindMemberAvatar(context: Context, io: Executor, iv: ShapeableImageView, path: String?) {
        val tintMuted = ContextCompat.getColor(context, R.color.text_muted)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
        // Null or blank paths show the muted-tinted placeholder synchronously, with no background
        // work.
        if (path.isNullOrBlank()) {
            iv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_tab_me))
            iv.imageTintList = ColorStateList.valueOf(tintMuted)
            return
        }
        // The tint is cleared up front so that a tint left by an earlier placeholder does not
        // colour the loaded photo.
        iv.imageTintList = null
        // The fetch and decode run on io; every view update is posted back through iv.post.
        io.execute {
            try {
                val bytes = Api.getPublicBytes(path)
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // decodeByteArray returns null for undecodable bytes, which falls back to the
                // placeholder.
                iv.post {
                    if (bmp != null) {
                        iv.setImageBitmap(bmp)
                        iv.imageTintList = null
                    } else {
                        iv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_tab_me))
                        iv.imageTintList = ColorStateList.valueOf(tintMuted)
                    }
                }
            } catch (_: Exception) {
                // Any exception while fetching or decoding also ends in the tinted placeholder.
                iv.post {
                    iv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_tab_me))
                    iv.imageTintList = ColorStateList.valueOf(tintMuted)
                }
            }
        }
    }
}
