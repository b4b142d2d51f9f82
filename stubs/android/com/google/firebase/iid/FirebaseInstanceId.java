package com.google.firebase.iid;

/**
 * Stand-in for Firebase's FirebaseInstanceId. The served Firebase versions are AndroidX-only and
 * lack FirebaseInstanceIdService. The token is the one last assigned by Firebase's servers, which
 * can't be reached here, so whoever plays them assigns it with setToken; null until then.
 */
public class FirebaseInstanceId
{
    private static final FirebaseInstanceId sm_instance = new FirebaseInstanceId();
    private volatile String m_token;

    public static FirebaseInstanceId getInstance()
    {
        return sm_instance;
    }

    public String getToken()
    {
        // Starts no token fetch, unlike Firebase's getToken, which begins one when none exists.
        return m_token;
    }

    public void setToken(String token)
    {
        m_token = token;
    }
}
