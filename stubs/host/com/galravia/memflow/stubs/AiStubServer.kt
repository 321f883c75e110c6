package com.galravia.memflow.stubs

// CONTRACT STUB (to be completed by the AI work): constructor, baseUrl, apiKey and close() are fixed.
class AiStubServer(val apiKey: String = "stub-key") : AutoCloseable {
    /** e.g. http://127.0.0.1:PORT/v1 — the value to put in the app's AI Base URL setting. */
    val baseUrl: String get() = TODO()
    override fun close() {}
}
