/*
 * Defines the app's tabs, each with a display title and a rounded Material icon; declaration order
 * Feed, Library, Create, Settings is the order values() and ordinal report.
 */
package com.galravia.memflow.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppTab(
    val title: String,
    val icon: ImageVector
) {
    Feed("刷卡", Icons.Rounded.PlayCircle),
    Library("卡片库", Icons.Rounded.CollectionsBookmark),
    Create("新建", Icons.Rounded.AddCircle),
    Settings("设置", Icons.Rounded.Settings)
}
