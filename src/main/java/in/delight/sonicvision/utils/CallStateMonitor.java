/*
 * Holds the TelephonyManager and a PhoneStateListener that only logs each call state change.
 * Nothing is received until startMonitor registers the listener for LISTEN_CALL_STATE.
 */
package in.delight.sonicvision.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import timber.log.Timber;

/**
 * Listens to the call state of the phone
 */
public class CallStateMonitor {
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    public CallStateMonitor(Context context) {
        Timber.i("Creating the instance of CallStateMonitor");
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // The phone number argument is unused. Only the integer state is written to the
                // log.
                Timber.i("The call state is: %s", Integer.toString(state));
            }
        };
    }

    public void startMonitor() {
        Timber.i("Starting to monitor the call state");
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
