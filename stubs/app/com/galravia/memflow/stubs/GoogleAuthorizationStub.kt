// App stand-in for Google Play services' AuthorizationClient (not served here): grants a Drive access token without consent.
package com.galravia.memflow.stubs

import android.app.PendingIntent
import android.content.Intent

/** Stands where Google's AuthorizationResult stands: a token, or a consent screen to launch. */
class GoogleAuthorizationAnswer(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}

object GoogleAuthorizationStub {
    /** The token every grant carries; the Drive stand-in accepts it by default. */
    const val GRANTED_TOKEN = "stub-drive-token"
    private const val EXTRA_TOKEN = "memflow.stub.access_token"

    /** Stands for AuthorizationClient.authorize(request): the account is always already granted. */
    fun authorize(scopes: List<String>): GoogleAuthorizationAnswer = GoogleAuthorizationAnswer(GRANTED_TOKEN, null)

    /** Stands for AuthorizationClient.getAuthorizationResultFromIntent(data).accessToken. */
    fun tokenFromIntent(data: Intent?): String? = data?.getStringExtra(EXTRA_TOKEN)
}
