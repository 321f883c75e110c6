package com.galravia.memflow.data

/**
 * 刷卡页的会话状态；selectedFolder 为 "全部" 时不按文件夹筛选。
 */
data class FeedSessionState(
    val selectedFolder: String = "全部",
    val selectedFolders: List<String> = emptyList(),
    val randomMode: Boolean = false,
    val randomSeed: Int = 0,
    val currentCardId: Long? = null,
    val revealAnswer: Boolean = false,
    val inlineEditMode: Boolean = false,
    val launchNonce: Long = 0L,
    val assistantOpen: Boolean = false,
    val assistantTargetCardId: Long? = null,
)
