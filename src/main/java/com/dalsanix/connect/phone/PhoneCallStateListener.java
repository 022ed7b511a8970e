/*
 * Turns telephony call-state changes into an in-app local broadcast that says whether a phone call
 * is active.
 */
package com.dalsanix.connect.phone;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallStateListener extends PhoneStateListener {
    private static final String TAG = "CustomPhoneStateListene";
    Context mContext;

    public PhoneCallStateListener(Context context){
        this.mContext=context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber){
        // Ringing and off-hook both count as active, and only the idle state gives false.
        boolean phoneState = state != TelephonyManager.CALL_STATE_IDLE;
        Log.d(TAG, "onCallStateChanged: "+phoneState);
        Intent intent = new Intent("action_phone_state_changed");
        intent.putExtra("intent_phone_state_on_active_call", phoneState);
        // LocalBroadcastManager delivers only to receivers registered in this app's process, under
        // the action and extra names set above.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent); //send phone state change broadcast (if telephony call active or not)
    }
}
