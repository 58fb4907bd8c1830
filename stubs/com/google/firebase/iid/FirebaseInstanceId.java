// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. There is no Firebase server to
// issue a token, so there is none, as the real client answers before a server has issued one.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return null;
    }
}
