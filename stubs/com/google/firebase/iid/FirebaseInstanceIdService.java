// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: the service Firebase
// calls when the instance ID token changes. No server ever changes it here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
