package com.jalredex.app

/** @成员候选项。 */
internal data class MentionOpt(
    val userId: Int,
    val label: String,
    val isAll: Boolean,
)
