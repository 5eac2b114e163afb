/*
 * Stand-in for the OAuth token that GoogleAccountCredential (google-api-client-android) gets from
 * Google Play services through GoogleAuthUtil: a Robolectric shadow of its getToken, registered for
 * all runs in src/test/resources/robolectric.properties. It hands out "stand-in-token:<account
 * name>" for the selected account, which the Drive client sends as its Bearer token.
 */
package stubs.signin

import com.google.android.gms.auth.GoogleAuthException
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(GoogleAccountCredential::class, isInAndroidSdk = false)
class ShadowGoogleAccountCredential {

    @RealObject
    private lateinit var real: GoogleAccountCredential

    @Implementation
    fun getToken(): String {
        val name = real.selectedAccountName ?: throw GoogleAuthException("No account selected")
        return "stand-in-token:$name"
    }
}
