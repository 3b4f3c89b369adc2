/*
 * Reacts to the device broadcasts that SonicVisionService registers. It first records screen on
 * and off in a static flag. Then, while the audibility preference is on, it plays the SoundEngine
 * sound for the event if that event's own switch is on. Both engines are fetched through
 * getInstance on each broadcast.
 */
package in.delight.sonicvision.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;

import timber.log.Timber;

/**
 * Plays the sounds of the device events: charger connected and disconnected, screen on and off, device unlock.
 * Registered by the SonicVisionService while it is connected.
 */
public class SonicVisionReceiver extends BroadcastReceiver {
    // The screen is on when the service starts
    public static boolean isScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Timber.i("Received the device event: %s", action);

        // The flag is set before the audibility check, so it follows the screen even while sounds
        // are muted. The service sets it back to true each time it connects.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            isScreenOn = true;
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            isScreenOn = false;
        }

        PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(context);
        SoundEngine soundEngine = SoundEngine.getInstance(context);

        // Play sounds only while audibility is turned on
        if (!preferenceEngine.audibilitySwitch) {
            // Returning here skips every event sound, whatever the per-event switches hold.
            return;
        }

        switch (action) {
            case Intent.ACTION_POWER_CONNECTED:
                if (preferenceEngine.chargerConnectedSwitch) {
                    soundEngine.playSound(soundEngine.chargerConnectedSound);
                }
                break;

            case Intent.ACTION_POWER_DISCONNECTED:
                if (preferenceEngine.chargerDisconnectedSwitch) {
                    soundEngine.playSound(soundEngine.chargerDisconnectedSound);
                }
                break;

            case Intent.ACTION_SCREEN_ON:
                if (preferenceEngine.screenOnSwitch) {
                    soundEngine.playSound(soundEngine.screenOnSound);
                }
                break;

            case Intent.ACTION_SCREEN_OFF:
                if (preferenceEngine.screenOffSwitch) {
                    soundEngine.playSound(soundEngine.screenOffSound);
                }
                break;

            // USER_PRESENT arrives when the user gets past the keyguard, and is treated as the
            // device unlock.
            case Intent.ACTION_USER_PRESENT:
                if (preferenceEngine.deviceUnlockSwitch) {
                    soundEngine.playSound(soundEngine.deviceUnlockSound);
                }
                break;

            default:
                break;
        }
    }
}
