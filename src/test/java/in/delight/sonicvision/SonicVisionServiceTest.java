/*
 * Drives SonicVisionService with built accessibility events and checks which sound files the
 * shadowed SoundPool played. Most tests first give every event its own sound path and connect the
 * service through the base class, so plays can be told apart by path. Events are then passed
 * straight to onAccessibilityEvent, and the pool's playback records are read back. Between events,
 * preferences and the PreferenceEngine singleton are changed to check the switches that keep
 * sounds silent. The AccessibilityManager shadow is read to see what the app announces.
 */
package in.delight.sonicvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.utils.AccessibilityEventGenerator;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowSoundPool;

public class SonicVisionServiceTest extends SonicVisionTestCase {

    /**
     * Builds an event of the given type; a null text leaves its text list empty, which the
     * window-state test uses for its silent case.
     */
    private AccessibilityEvent event(int type, String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        if (text != null) {
            event.getText().add(text);
        }
        return event;
    }

    /**
     * Builds an event whose source is a node with the given clickable and focused flags, attached
     * through Robolectric's record shadow; the focus and select cases below differ only in these
     * flags and the type.
     */
    private AccessibilityEvent onNode(int type, boolean clickable, boolean focused) {
        AccessibilityEvent event = event(type, null);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClickable(clickable);
        node.setFocused(focused);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        return event;
    }

    private void connectWithCustomSounds() throws Exception {
        useCustomSounds();
        // Both text switches are turned on here so that their events are expected to play; the
        // volume is stored as a string, and 0.4 is the left volume assertPlaysOnly expects.
        preferences.edit().putBoolean("text_changed_switch", true).putBoolean("text_selection_changed_switch", true)
                .putString("audibility_volume", "0.4").commit();
        connectService();
    }

    private void assertPlaysOnly(String event, AccessibilityEvent accessibilityEvent) throws Exception {
        // Clearing first means played() sees only this event's sounds, and get(0) below is this
        // event's playback.
        soundPool().clearPlayed();
        service.onAccessibilityEvent(accessibilityEvent);
        // Each known event name must have played exactly when it is the expected one, so a handler
        // that plays two sounds fails here.
        for (String other : EVENTS) {
            assertEquals(event + " played " + other, other.equals(event), played(other));
        }
        assertEquals(0.4f, soundPool().getPathPlaybacks(soundPath(event)).get(0).leftVolume, 0.001f);
    }

    @Test
    public void eachAccessibilityEventPlaysItsOwnSoundAtTheVolumeSet() throws Exception {
        connectWithCustomSounds();

        assertPlaysOnly("click", event(AccessibilityEvent.TYPE_VIEW_CLICKED, null));
        assertPlaysOnly("long_pressed", event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, null));
        assertPlaysOnly("select", onNode(AccessibilityEvent.TYPE_VIEW_SELECTED, false, true));
        assertPlaysOnly("text_changed", event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, null));
        assertPlaysOnly("text_selection_changed", event(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, null));
        assertPlaysOnly("touch_down", event(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START, null));
        assertPlaysOnly("touch_up", event(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END, null));
        assertPlaysOnly("gesture_start", event(AccessibilityEvent.TYPE_GESTURE_DETECTION_START, null));
        assertPlaysOnly("gesture_end", event(AccessibilityEvent.TYPE_GESTURE_DETECTION_END, null));
        // The window state change carries text here because a textless one is expected to stay
        // silent in a later test.
        assertPlaysOnly("window_state_changed", event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "Settings"));
        assertPlaysOnly("focus_interactive", onNode(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, true, false));
        assertPlaysOnly("focus_noninteractive", onNode(AccessibilityEvent.TYPE_VIEW_FOCUSED, false, false));

        // An item count of 10 from index 0 puts this scroll at the top of a list; its playback is
        // expected at rate 0.5.
        AccessibilityEvent top = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, null);
        top.setItemCount(10);
        top.setFromIndex(0);
        assertPlaysOnly("scroll", top);
        // A scrollY equal to maxScrollY (300 of 300) marks the bottom. It is sent without
        // clearing, so the pool holds the top playback as entry 0 and this one as entry 1, at rate
        // 2.0.
        AccessibilityEvent bottom = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, null);
        bottom.setScrollY(300);
        bottom.setMaxScrollY(300);
        service.onAccessibilityEvent(bottom);
        List<ShadowSoundPool.Playback> scrolls = soundPool().getPathPlaybacks(soundPath("scroll"));
        assertEquals(0.5f, scrolls.get(0).rate, 0.001f);
        assertEquals(2.0f, scrolls.get(1).rate, 0.001f);
    }

    @Test
    public void nothingPlaysWhenUnboundAudibilityOffOrTheEventSwitchedOff() throws Exception {
        connectWithCustomSounds();

        // Only click is switched off, so the long click right after it checks that one switch does
        // not silence other events.
        preferences.edit().putBoolean("click_switch", false).commit();
        // The engine is asked to reload this key after the commit, so the new value is in effect
        // for the next event.
        PreferenceEngine.getInstance(application).loadPreference("click_switch");
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, null));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, null));
        assertFalse(played("click"));
        assertTrue(played("long_pressed"));

        // With the engine's audibility switch off, even a scroll must play nothing. It is turned
        // back on before unbinding, so the silence after onUnbind comes from the unbind alone.
        PreferenceEngine.getInstance(application).audibilitySwitch = false;
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, null));
        assertFalse(played("scroll"));

        PreferenceEngine.getInstance(application).audibilitySwitch = true;
        service.onUnbind(new Intent());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, null));
        assertFalse(played("scroll"));
    }

    @Test
    public void windowStateChangesWithoutTextOrFromTheGeneratorAreSilent() throws Exception {
        connectWithCustomSounds();
        AccessibilityManager manager = (AccessibilityManager) application.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Turned on so the manager shadow records the events the app sends, which are read back
        // below.
        shadowOf(manager).setEnabled(true);

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, null));
        // The generator's own announcement is taken from the manager's sent list and fed back to
        // the service, which must not play the window sound for it.
        AccessibilityEventGenerator.getInstance(application).sendEvent("Sound not found");
        List<AccessibilityEvent> sent = shadowOf(manager).getSentAccessibilityEvents();
        service.onAccessibilityEvent(sent.get(sent.size() - 1));

        assertFalse(played("window_state_changed"));
    }

    @Test
    public void aSoundWhoseAssetIsMissingIsAnnounced() throws Exception {
        AccessibilityManager manager = (AccessibilityManager) application.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        // This test sets only the click sound and skips useCustomSounds, so the announcement
        // checked below must come from connecting the service.
        preferences.edit().putString("click_sound", "vo/missing_sound").commit();
        connectService();

        // get(0) is the first event sent since the manager was enabled, and it is expected to be
        // that announcement.
        AccessibilityEvent announcement = shadowOf(manager).getSentAccessibilityEvents().get(0);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, announcement.getEventType());
        assertEquals("voiceover/missing.ogg not found", announcement.getText().get(0).toString());
    }
}
