/*
 * Relays telephony call-state changes to an ICallStateListener: idle goes to onIdle, off-hook to
 * onOffHook and ringing to onCall. Other states are ignored, the incoming number is not passed on,
 * and the base class handling still runs afterwards.
 */
package com.garrorel.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallListener extends PhoneStateListener {

    ICallStateListener listener;

    public CallListener(ICallStateListener listener){
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state){
            case TelephonyManager.CALL_STATE_IDLE:
                listener.onIdle();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                listener.onOffHook();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                listener.onCall();
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
