/*
 * Sends device broadcasts and checks that each plays only its own event's sound, that turning an
 * event's switch off silences it, and that window state changes stay silent between screen-off and
 * screen-on.
 */
package in.delight.sonicvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;

public class SonicVisionReceiverTest extends SonicVisionTestCase {
    /**
     * Pairs each broadcast action with its event name; the name plus "_switch" is the preference
     * key of its switch.
     */
    private static final String[][] DEVICE_EVENTS = {
            {Intent.ACTION_POWER_CONNECTED, "charger_connected"},
            {Intent.ACTION_POWER_DISCONNECTED, "charger_disconnected"},
            {Intent.ACTION_SCREEN_ON, "screen_on"},
            {Intent.ACTION_SCREEN_OFF, "screen_off"},
            {Intent.ACTION_USER_PRESENT, "device_unlock"}};

    private void broadcast(String action) {
        application.sendBroadcast(new Intent(action));
        // Idles so the receiver handles the broadcast before the sounds are checked.
        idle();
    }

    @Test
    public void eachDeviceEventPlaysItsOwnSound() throws Exception {
        useCustomSounds();
        connectService();

        for (String[] deviceEvent : DEVICE_EVENTS) {
            soundPool().clearPlayed();
            broadcast(deviceEvent[0]);
            for (String event : EVENTS) {
                // Only the sound of the matching event may play for each action.
                assertEquals(deviceEvent[0] + " played " + event, event.equals(deviceEvent[1]), played(event));
            }
        }
    }

    @Test
    public void aDeviceEventWithItsSwitchOffPlaysNothing() throws Exception {
        useCustomSounds();
        for (String[] deviceEvent : DEVICE_EVENTS) {
            // The switches are turned off before the service connects, so it starts with them off.
            preferences.edit().putBoolean(deviceEvent[1] + "_switch", false).commit();
        }
        connectService();

        for (String[] deviceEvent : DEVICE_EVENTS) {
            broadcast(deviceEvent[0]);
            assertFalse(deviceEvent[1], played(deviceEvent[1]));
        }
    }

    @Test
    public void windowStateChangesAreSilentWhileTheScreenIsOff() throws Exception {
        useCustomSounds();
        connectService();
        AccessibilityEvent windowStateChanged = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        windowStateChanged.getText().add("Home");

        // After screen-off, a window state change plays nothing; after screen-on, the same event
        // plays its sound.
        broadcast(Intent.ACTION_SCREEN_OFF);
        service.onAccessibilityEvent(windowStateChanged);
        assertFalse(played("window_state_changed"));

        broadcast(Intent.ACTION_SCREEN_ON);
        service.onAccessibilityEvent(windowStateChanged);
        assertTrue(played("window_state_changed"));
    }
}
