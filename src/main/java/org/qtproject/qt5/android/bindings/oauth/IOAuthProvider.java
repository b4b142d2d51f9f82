/*
 * Four calls make up a provider: silent reuse of an earlier sign-in, interactive sign-in,
 * sign-out, and passing on the activity results that finish an interactive sign-in.
 */
package org.qtproject.qt5.android.bindings.oauth;

import android.content.Intent;

/**
 * A sign-in provider that OAuthFactory builds by name. Results reach the native side through
 * JavaToCPPCalls.
 */
public interface IOAuthProvider {
    // Signs in without asking the user; false when there is no earlier sign-in to reuse.
    boolean trySignIn();
    void signIn();
    void signOut();
    void onActivityResult( int requestCode, int resultCode, Intent data );
}
