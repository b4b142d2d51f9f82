/*
 * Connects Facebook Login to the native side. The constructor initialises the SDK if needed,
 * creates a CallbackManager and registers on the shared LoginManager a callback that sends
 * success, cancel or error to JavaToCPPCalls. signIn opens the login screen, and its outcome
 * reaches that callback only through onActivityResult, which passes results on to the callback
 * manager. trySignIn skips the screen whenever a stored token is still valid.
 */
package oauth;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.qtproject.qt5.android.bindings.JavaToCPPCalls;
import org.qtproject.qt5.android.bindings.MainActivity;
import org.qtproject.qt5.android.bindings.oauth.IOAuthProvider;

/**
 * Facebook sign-in. The native side gets the user id and the access token.
 */
public class FacebookOAuthProvider implements IOAuthProvider {

    private MainActivity m_activity;
    private CallbackManager m_callbackManager;

    public FacebookOAuthProvider( MainActivity activity ) {
        m_activity = activity;
        // The SDK must be initialised before LoginManager or AccessToken is used; the check stops
        // a second provider instance from initialising it again.
        if( !FacebookSdk.isInitialized() ) {
            FacebookSdk.sdkInitialize( activity.getApplicationContext() );
        }
        m_callbackManager = CallbackManager.Factory.create();
        // The callback belongs to m_callbackManager, so it fires only for activity results that
        // onActivityResult hands to that manager.
        LoginManager.getInstance().registerCallback( m_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess( LoginResult result ) {
                AccessToken token = result.getAccessToken();
                // User id first, then token: the same order trySignIn uses, so the native side
                // gets the same arguments from either path.
                JavaToCPPCalls.trySignIn( token.getUserId(), token.getToken() );
            }

            @Override
            public void onCancel() {
                JavaToCPPCalls.onOAuthCancelled();
            }

            @Override
            public void onError( FacebookException exp ) {
                JavaToCPPCalls.showAuthorizationError();
            }
        } );
    }

    @Override
    public boolean trySignIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // There is no token if the user never logged in or has logged out, and an expired one is
        // not passed on; false tells the caller to fall back to signIn.
        if( token == null || token.isExpired() ) {
            return false;
        }
        JavaToCPPCalls.trySignIn( token.getUserId(), token.getToken() );
        return true;
    }

    @Override
    public void signIn() {
        // Asks only for the basic profile and the e-mail address; the answer arrives later through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions( m_activity, Arrays.asList( "public_profile", "email" ) );
    }

    @Override
    public void signOut() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Every result is forwarded unfiltered; the CallbackManager picks out the one that belongs
        // to the login started in signIn.
        m_callbackManager.onActivityResult( requestCode, resultCode, data );
    }
}
