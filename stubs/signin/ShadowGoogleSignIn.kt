/*
 * Stand-in for Google Sign-In (play-services-auth), which needs Google Play services that a
 * Robolectric run does not have: a Robolectric shadow of GoogleSignIn's two static calls the app
 * makes, registered for all runs in src/test/resources/robolectric.properties. The signed-in
 * account (an email and its granted scopes) is kept in the application's own SharedPreferences
 * file "stubs_signin", so every test starts signed out. A run answers the sign-in intent of
 * ShadowGoogleSignInClient with [ShadowGoogleSignIn.signInResult].
 */
package stubs.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleSignIn::class, isInAndroidSdk = false)
class ShadowGoogleSignIn {

    companion object {
        const val DEFAULT_EMAIL = "test.user@example.com"
        internal const val ACTION_SIGN_IN = "stubs.signin.SIGN_IN"
        internal const val EXTRA_SCOPES = "stubs.signin.SCOPES"
        private const val EXTRA_EMAIL = "stubs.signin.EMAIL"
        private const val PREFS = "stubs_signin"

        /**
         * The result data the sign-in screen sends back when the user picks [email] and grants
         * the scopes [signInIntent] asks for; pass it with RESULT_OK to the activity result.
         */
        fun signInResult(signInIntent: Intent, email: String = DEFAULT_EMAIL): Intent =
            Intent().putExtras(signInIntent).putExtra(EXTRA_EMAIL, email)

        @JvmStatic
        @Implementation
        fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val email = prefs.getString("email", null) ?: return null
            return account(email, prefs.getStringSet("scopes", emptySet()).orEmpty())
        }

        /** Signs the account in the result in; a result without one fails as Play services does. */
        @JvmStatic
        @Implementation
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
            val email = data?.getStringExtra(EXTRA_EMAIL)
                ?: return Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR))
            val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().toSet()
            RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("email", email).putStringSet("scopes", scopes).commit()
            return Tasks.forResult(account(email, scopes))
        }

        internal fun signOut(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        }

        /**
         * A real GoogleSignInAccount with [scopes] granted. The public factories (fromAccount,
         * createDefault, requestExtraScopes) only set requested scopes, so this uses the library's
         * own full factory, named `zaa` in play-services-auth 21.1.1: (id, idToken, email,
         * displayName, givenName, familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier,
         * grantedScopes).
         */
        private fun account(email: String, scopes: Set<String>): GoogleSignInAccount = GoogleSignInAccount.zaa(
            null, null, email, null, null, null, null,
            System.currentTimeMillis() / 1000 + 3600, email, scopes.map(::Scope).toSet(),
        )
    }
}
