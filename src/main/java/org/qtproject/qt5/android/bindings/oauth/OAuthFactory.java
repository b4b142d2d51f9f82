/*
 * Builds IOAuthProvider instances for a given MainActivity by loading each implementation class
 * reflectively and invoking its one-argument constructor; failures are logged as warnings.
 */
package org.qtproject.qt5.android.bindings.oauth;

import android.util.Log;

import java.lang.reflect.Constructor;

import org.qtproject.qt5.android.bindings.MainActivity;

public class OAuthFactory {

  private static String TAG = "OAuthFactory";

  // Provider classes are looked up by name at runtime; null is returned when one can't be built.
  public IOAuthProvider getFacebookProvider( MainActivity activity ) {
    try {
      Class<?> classObject = Class.forName( "oauth.FacebookOAuthProvider" );
      // getDeclaredConstructor matches exact parameter types, so the class needs a constructor
      // taking MainActivity itself. A NoSuchMethodException, or a ClassCastException from a class
      // not implementing IOAuthProvider, falls into the catch.
      Constructor<IOAuthProvider> constructor = ( Constructor<IOAuthProvider> )classObject.getDeclaredConstructor( MainActivity.class );
      return constructor.newInstance( activity );
    } catch( Exception exp ) {
      Log.w( TAG, "Some error occurred when constructing Facebook. Text: " + exp.getMessage() );
      return null;
    }
  }

  public IOAuthProvider getGoogleProvider( MainActivity activity ) {
    try {
      Class<?> classObject = Class.forName( "oauth.GoogleOAuthProvider" );
      Constructor<IOAuthProvider> constructor = ( Constructor<IOAuthProvider> )classObject.getDeclaredConstructor( MainActivity.class );
      return constructor.newInstance( activity );
    } catch( ClassNotFoundException exp ) {
      Log.w( TAG, "Google. Class not found. Text: " + exp.getMessage() );
      return null;
    } catch( Exception exp ) {
      Log.w( TAG, "Some error occurred when constructing Google. Text: " + exp.getMessage() );
      return null;
    }
  }
}
