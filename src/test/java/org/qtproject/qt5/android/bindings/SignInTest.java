/*
 * Drives MainActivity's sign-in paths under Robolectric and checks which native calls they reach,
 * in order, as ShadowJavaToCPPCalls records them. Each test sets the provider flags, builds the
 * activity and calls onClientConfigured. It then either plays a provider's sign-in screen through
 * onSignIn and a result, or leaves an account where the provider keeps it and calls
 * onClientConfigured again. @Before clears the static record and flags, and @After drops the
 * Facebook token and the stored Google account so that no test starts signed in.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /**
     * Sets the flags before building, so that any auth query made during setup or
     * onClientConfigured already sees them.
     */
    private MainActivity configured(boolean google, boolean facebook)
    {
        ShadowJavaToCPPCalls.setGoogleAuthEnabled(google);
        ShadowJavaToCPPCalls.setFacebookAuthEnabled(facebook);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onClientConfigured();
        return activity;
    }

    // Plays the sign-in screen: starts it through onSignIn and hands back the result it returns.
    private static void signIn(MainActivity activity, int signType, Class<?> screen, int resultCode, Intent result)
    {
        activity.onSignIn(signType);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // getNextStartedActivityForResult takes the started intent off the queue, so each signIn
        // call in one test checks its own screen.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
    }

    private static GoogleSignInAccount googleAccount() throws Exception
    {
        return GoogleSignInAccount.zaa("{\"email\":\"ann@example.com\",\"tokenId\":\"google-id-token\","
                                       + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[]}");
    }

    // As Google's sign-in screen leaves it: the account kept as the last signed in.
    private static void signedInToGoogle() throws Exception
    {
        zzp.zzd(RuntimeEnvironment.getApplication()).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, googleAccount());
    }

    private static void signedInToFacebook()
    {
        // One hour (3600000 ms) ahead, given as both the token's expiry and its data access
        // expiry, so the token has not expired when the activity reads it. 4711 is the user ID
        // that the tests expect trySignIn to carry as the login.
        Date later = new Date(System.currentTimeMillis() + 3600000);
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token", "placeholder-facebook-app-id", "4711",
                                                          null, null, null, later, new Date(), later));
    }

    private static List<String> signInCalls()
    {
        List<String> calls = ShadowJavaToCPPCalls.calls();
        // calls() hands back a copy, so this leaves the record intact. Dropping the auth-flag
        // queries keeps the assertions independent of how often the activity asks for them.
        calls.removeIf(call -> call.endsWith("AuthEnabled()"));
        return calls;
    }

    @Before
    public void newNativeSide()
    {
        ShadowJavaToCPPCalls.reset();
    }

    @After
    public void signOut()
    {
        // Setting the current token needs an initialized Facebook SDK, which a test that never
        // enabled Facebook may not have.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
        zzp.zzd(RuntimeEnvironment.getApplication()).clear();
    }

    @Test
    public void googleSignInHandsTheAccountToTheNativeSide() throws Exception
    {
        MainActivity activity = configured(true, false);
        // Type 1 is expected to open Google's SignInHubActivity, as type 2 opens FacebookActivity
        // below.
        signIn(activity, 1, SignInHubActivity.class, Activity.RESULT_OK,
               new Intent().putExtra("googleSignInAccount", googleAccount()));
        assertEquals("[trySignIn(ann@example.com, google-id-token)]", signInCalls().toString());
    }

    @Test
    public void googleCancelAndFailureAreReported()
    {
        MainActivity activity = configured(true, false);
        // A cancel is expected to give onOAuthCancelled. RESULT_OK carrying a failed status is
        // expected to give showAuthorizationError, in that order.
        signIn(activity, 1, SignInHubActivity.class, Activity.RESULT_CANCELED,
               new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        signIn(activity, 1, SignInHubActivity.class, Activity.RESULT_OK,
               new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        assertEquals("[onOAuthCancelled(), showAuthorizationError()]", signInCalls().toString());
    }

    @Test
    public void facebookSignInReportsTheTokenTheCancelAndTheError()
    {
        MainActivity activity = configured(false, true);
        // The Facebook screen returns no data. A cancel is expected to give onOAuthCancelled, and
        // RESULT_OK without data showAuthorizationError. The next onClientConfigured is expected
        // to pick up the token set afterwards without a screen.
        signIn(activity, 2, FacebookActivity.class, Activity.RESULT_CANCELED, null);
        signIn(activity, 2, FacebookActivity.class, Activity.RESULT_OK, null);
        signedInToFacebook();
        activity.onClientConfigured();
        assertEquals("[onOAuthCancelled(), showAuthorizationError(), trySignIn(4711, facebook-token)]",
                     signInCalls().toString());
    }

    @Test
    public void silentSignInTriesGoogleFirstAndFacebookOnlyWithoutAGoogleAccount() throws Exception
    {
        MainActivity activity = configured(true, true);
        signedInToFacebook();
        // Only the Facebook token exists here, so Facebook's trySignIn is expected. Once a Google
        // account is stored as well, the second onClientConfigured is expected to sign in through
        // Google alone, with no repeated Facebook call.
        activity.onClientConfigured();
        signedInToGoogle();
        activity.onClientConfigured();
        assertEquals("[trySignIn(4711, facebook-token), trySignIn(ann@example.com, google-id-token)]",
                     signInCalls().toString());
    }

    @Test
    public void logoutSignsOutOfBothProviders() throws Exception
    {
        MainActivity activity = configured(true, true);
        signedInToFacebook();
        signedInToGoogle();
        // After onLogout, a fresh onClientConfigured is expected to find neither provider signed
        // in and to reach no trySignIn at all.
        activity.onLogout();
        activity.onClientConfigured();
        assertEquals("[]", signInCalls().toString());
    }
}
