/*
 * Stand-in for Google Sign-In (play-services-auth): a Robolectric shadow of the two
 * GoogleSignInClient calls the app makes, registered for all runs in
 * src/test/resources/robolectric.properties. The sign-in intent is a plain Intent (action
 * "stubs.signin.SIGN_IN") carrying the scopes of the client's GoogleSignInOptions; a run answers it
 * with ShadowGoogleSignIn.signInResult. signOut forgets the signed-in account.
 */
package stubs.signin

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(GoogleSignInClient::class, isInAndroidSdk = false)
class ShadowGoogleSignInClient {

    @RealObject
    private lateinit var real: GoogleSignInClient

    @Implementation
    fun getSignInIntent(): Intent = Intent(ShadowGoogleSignIn.ACTION_SIGN_IN)
        .putExtra(ShadowGoogleSignIn.EXTRA_SCOPES, real.apiOptions.scopes.map { it.scopeUri }.toTypedArray())

    @Implementation
    fun signOut(): Task<Void> {
        ShadowGoogleSignIn.signOut(real.applicationContext)
        return Tasks.forResult(null)
    }
}
