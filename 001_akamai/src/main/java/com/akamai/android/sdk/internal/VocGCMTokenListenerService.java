/*
 * When Instance ID reports a token refresh and the registration is active, the stored voc id is
 * written over the registration_id entry in the SDK preferences; otherwise nothing changes.
 */
package com.akamai.android.sdk.internal;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.android.gms.iid.InstanceIDListenerService;

public class VocGCMTokenListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
       if(VocService.createVocService(getApplicationContext()).getRegistrationStatus().isActive()){
            //GCM token expired/invalid, update regId to vocId
           Logger.d("VocGCMTokenListenerService onTokenRefresh called, gcm token expired/invalid, updating regID to voc id");
           String vocId = AnaUtils.getVocId(getApplicationContext());
           // apply commits the edit to memory at once and writes it to disk in the background.
           AnaUtils.getSDKSharedPreferences(getApplicationContext()).edit().putString("registration_id" , vocId).apply();
       }
    }
}
