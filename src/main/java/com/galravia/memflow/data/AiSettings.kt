package com.galravia.memflow.data

/**
 * 兼容 OpenAI 接口的 AI 服务设置；默认值与 AiSettingsMapCollector 的通义默认值一致。
 */
data class AiSettings(
    val baseUrl: String = "https://dashscope.aliyuncs.com/compatible-mode/v1",
    val apiKey: String = "",
    val model: String = "qwen-turbo",
    val visionModel: String = "qwen-vl-ocr-latest",
)
