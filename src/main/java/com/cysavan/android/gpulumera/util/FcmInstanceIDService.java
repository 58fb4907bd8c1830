package com.cysavan.android.gpulumera.util;

import com.camera.base.util.log.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives Firebase instance ID callbacks; it only logs the token and does not store or send it
 * anywhere.
 */
public class FcmInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // 새로운 토큰이 생성될 때 마다 해당 콜백이 호출됩니다.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken(); //새로 등록된 ID 토큰
        // Logged at error level so the new token shows up under any log filter.
        Logger.e("Refreshed token: " + refreshedToken);
    }
}
