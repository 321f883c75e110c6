/*
 * Three ordered steps with Chinese labels whose titles carry numbers 1 to 3 matching declaration
 * order.
 */
package com.galravia.memflow.ui

internal enum class DesktopCreateStep(val title: String, val subtitle: String) {
    Folder("1 选择文件夹", "先决定这张卡片放在哪个文件夹"),
    Chat("2 与 AI 对话", "先聊清楚要做什么卡片"),
    Edit("3 修改并保存", "手动修改，或继续让 AI 调整")
}
