/*
 * Five ordered steps, each with a Chinese title and subtitle; ordinals run from Material to
 * Finish.
 */
package com.galravia.memflow.ui

internal enum class CreateStep(val title: String, val subtitle: String) {
    Material("导入素材", "先放笔记、图片和 Markdown"),
    Ai("AI 整理", "告诉 AI 你想要什么风格"),
    Core("核心卡面", "确定文件夹、标题和题面"),
    Details("补充强化", "口诀、陷阱与复习提示"),
    Finish("预览保存", "最后确认并存入记忆流")
}
