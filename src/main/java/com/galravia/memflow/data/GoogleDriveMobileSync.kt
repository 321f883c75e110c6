package com.galravia.memflow.data

import android.content.Context
import android.content.Intent

// CONTRACT STUB (to be completed by the Drive work): constructor and tokenFromAuthorizationResult are fixed.
class GoogleDriveMobileSync(private val context: Context) {
    fun tokenFromAuthorizationResult(data: Intent?): String? = TODO()
}
