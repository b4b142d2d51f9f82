/*
 * Connects Google Sign-In to the native side. The constructor builds a client that asks for the
 * account's e-mail and for an ID token tied to the server client id. signIn starts the sign-in
 * screen with the request code RC_GOOGLE_SIGN_IN. onActivityResult keeps only that code and sends
 * either the account or a cancel or error to JavaToCPPCalls. trySignIn reuses the last signed-in
 * account without showing anything.
 */
package oauth;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import org.qtproject.qt5.android.bindings.JavaToCPPCalls;
import org.qtproject.qt5.android.bindings.MainActivity;
import org.qtproject.qt5.android.bindings.oauth.IOAuthProvider;

/**
 * Google sign-in. The native side gets the account's e-mail and an ID token for the server client
 * id in the string resource server_client_id.
 */
public class GoogleOAuthProvider implements IOAuthProvider {

    private MainActivity m_activity;
    private GoogleSignInClient m_client;

    public GoogleOAuthProvider( MainActivity activity ) {
        m_activity = activity;
        // The resource is looked up by name at run time, not through a generated R field;
        // getIdentifier gives 0 when there is no such string, and getString then throws
        // Resources.NotFoundException.
        String serverClientId = activity.getString( activity.getResources().getIdentifier( "server_client_id", "string", activity.getPackageName() ) );
        GoogleSignInOptions options = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_SIGN_IN )
            .requestEmail()
            .requestIdToken( serverClientId )
            .build();
        // The client is bound to this activity and is the one signIn and signOut both use.
        m_client = GoogleSignIn.getClient( activity, options );
    }

    @Override
    public boolean trySignIn() {
        // Null when no account is cached on the device, and then the caller has to use signIn.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( m_activity );
        if( account == null ) {
            return false;
        }
        // E-mail first, then the ID token, matching the order used after an interactive sign-in.
        JavaToCPPCalls.trySignIn( account.getEmail(), account.getIdToken() );
        return true;
    }

    @Override
    public void signIn() {
        // onActivityResult filters on this request code, so the two must match.
        m_activity.startActivityForResult( m_client.getSignInIntent(), MainActivity.RC_GOOGLE_SIGN_IN );
    }

    @Override
    public void signOut() {
        m_client.signOut();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // MainActivity hands every result to both providers; only Google's own is taken here.
        if( requestCode != MainActivity.RC_GOOGLE_SIGN_IN ) {
            return;
        }
        try {
            // getResult rethrows a failed sign-in as ApiException, so control goes to the catch
            // below and not to trySignIn.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent( data ).getResult( ApiException.class );
            JavaToCPPCalls.trySignIn( account.getEmail(), account.getIdToken() );
        } catch( ApiException exp ) {
            // A user who backs out is reported as cancelled; every other status code leads to the
            // error message.
            if( exp.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ) {
                JavaToCPPCalls.onOAuthCancelled();
            } else {
                JavaToCPPCalls.showAuthorizationError();
            }
        }
    }
}
