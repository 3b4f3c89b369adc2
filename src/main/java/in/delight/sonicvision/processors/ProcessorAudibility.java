/*
 * Turns accessibility events into short sound cues. Each handled event type maps to one sound from
 * the SoundEngine. A cue plays only when the service reports itself active, the master audibility
 * switch is on and that type's own switch in the PreferenceEngine is on. Scroll events also get a
 * pitch taken from the scroll position: onAccessibilityEvent calls getScrollPercent, which clamps
 * the raw value from getScrollPosition. The class gets events through the
 * AccessibilityEventListener interface and keeps no state of its own beyond the engine references.
 */
package in.delight.sonicvision.processors;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import in.delight.sonicvision.broadcastReceivers.SonicVisionReceiver;
import in.delight.sonicvision.engines.PreferenceEngine;
import in.delight.sonicvision.engines.SoundEngine;
import in.delight.sonicvision.listeners.AccessibilityEventListener;
import in.delight.sonicvision.services.SonicVisionService;
import in.delight.sonicvision.utils.AccessibilityEventGenerator;

import timber.log.Timber;

public class ProcessorAudibility implements AccessibilityEventListener {

    private Context mContext;

    private AccessibilityEventGenerator accessEventGenerator;

    private PreferenceEngine preferenceEngine;
    private SoundEngine soundEngine;

    /**
     * The engines are fetched once and kept for the listener's life. Every event reads their
     * switch and sound fields afresh, so nothing here caches preference values.
     */
    public ProcessorAudibility(Context context) {
        this.mContext = context;

        Timber.i("Getting the instance of the PreferenceEngine");
        preferenceEngine = PreferenceEngine.getInstance(context);
        Timber.i("Got the instance of PreferenceEngine with the hashCode: %s", Integer.toString(preferenceEngine.hashCode()));

        Timber.i("Getting the instance of the SoundEngine");
        soundEngine = SoundEngine.getInstance(context);
        Timber.i("Got the instance of SoundEngine with the hashCode: %s", Integer.toString(soundEngine.hashCode()));

        Timber.i("Getting the instance of AccessEventGenerator");
        accessEventGenerator = AccessibilityEventGenerator.getInstance(context);
        Timber.i("Got the instance of AccessEventGenerator with the hashCode: %s", Integer.toString(accessEventGenerator.hashCode()));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();

        // getSource may return null and is wrapped before any check. Every branch that uses
        // sourceNodeCompat first tests sourceNode for null.
        AccessibilityNodeInfo sourceNode = event.getSource();
        AccessibilityNodeInfoCompat sourceNodeCompat = AccessibilityNodeInfoCompat.wrap(sourceNode);

        // Play sounds only while the service is active and audibility is turned on
        if (SonicVisionService.isServiceActive() == false) {
            return;
        } else if (!preferenceEngine.audibilitySwitch) {
            return;
        }

        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                if (preferenceEngine.clickSwitch) {
                    soundEngine.playSound(soundEngine.clickSound);
                }
                break;

            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                if (preferenceEngine.longPressedSwitch) {
                    soundEngine.playSound(soundEngine.longPressedSound);
                }
                break;

            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                // Play only when the selected node has the input or accessibility focus
                if (preferenceEngine.selectSwitch && sourceNode != null && (sourceNodeCompat.isFocused() || sourceNodeCompat.isAccessibilityFocused())) {
                    soundEngine.playSound(soundEngine.selectSound);
                }
                break;

            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                // Input focus and accessibility focus share this logic. The cue depends on whether
                // the node accepts interaction.
                if (sourceNode != null) {
                    // Any one of these four properties is enough to count the node as interactive.
                    // For example, a clickable but non-checkable node gets the interactive sound.
                    if (sourceNodeCompat.isClickable() || sourceNodeCompat.isCheckable() || sourceNodeCompat.isEditable() || sourceNodeCompat.isDismissable()) {
                        if (preferenceEngine.focusInteractiveSwitch) {
                            soundEngine.playSound(soundEngine.focusInteractiveSound);
                        }
                    } else {
                        if (preferenceEngine.focusNoninteractiveSwitch) {
                            soundEngine.playSound(soundEngine.focusNoninteractiveSound);
                        }
                    }

                    try {
                        sourceNodeCompat.getParent();
                    } catch (Exception e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                // if the event has no source, treat it as interactive
                else /* sourceNode == null */ {
                    if (preferenceEngine.focusInteractiveSwitch) {
                        soundEngine.playSound(soundEngine.focusInteractiveSound);
                    }
                }
                break;

            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                if (preferenceEngine.textChangedSwitch) {
                    soundEngine.playSound(soundEngine.textChangedSound);
                }
                break;

            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // Both the window-state switch and the receiver's screen-on flag must be true, so
                // window changes while the screen is off stay silent.
                if (preferenceEngine.windowStateChangedSwitch && SonicVisionReceiver.isScreenOn) {
                    // Window state changes generated by the AccessibilityEventGenerator stay silent
                    if (TextUtils.equals(event.getClassName(), AccessibilityEventGenerator.class.getName())) {
                        return;
                    }
                    soundEngine.playSound(soundEngine.windowStateChangedSound);
                }
                break;

            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
                if (preferenceEngine.touchDownSwitch) {
                    soundEngine.playSound(soundEngine.touchDownSound);
                }
                break;

            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END:
                if (preferenceEngine.touchUpSwitch) {
                    soundEngine.playSound(soundEngine.touchUpSound);
                }
                break;

            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                if (preferenceEngine.scrollSwitch) {
                    // the pitch rises from 0.5 at the top to 2.0 at the bottom
                    double scrollPercent = getScrollPercent(event);
                    // Pitch is 2 raised to (percent / 50 - 1). For example, 0% gives 0.5, 50%
                    // gives 1.0, 75% gives about 1.41 and 100% gives 2.0. The preference volume is
                    // passed for both the left and right channels.
                    float pitch = (float) Math.pow(2.0, scrollPercent / 50.0 - 1.0);
                    soundEngine.playSound(soundEngine.scrollSound, preferenceEngine.volume, preferenceEngine.volume, pitch);
                }
                break;

            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                if (preferenceEngine.textSelectionChangedSwitch) {
                    soundEngine.playSound(soundEngine.textSelectionChangedSound);
                }
                break;

            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                if (preferenceEngine.gestureStartSwitch) {
                    soundEngine.playSound(soundEngine.gestureStartSound);
                }
                break;

            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                if (preferenceEngine.gestureEndSwitch) {
                    soundEngine.playSound(soundEngine.gestureEndSound);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the scroll position in a scrollable view as a percentage between 0 and 100.
     * Interpreting an {@link AccessibilityEvent} that has {@link AccessibilityEvent#TYPE_VIEW_SCROLLED}
     * as its {@link AccessibilityEvent#getEventType() eventType}.
     *
     * @param event The accessibility event.
     * @return The scroll position in percentage.
     */
    private float getScrollPercent(AccessibilityEvent event) {
        // Clamps the position to [0, 1] before scaling, so a percent of 0 to 100 reaches the pitch
        // formula. For example, an overscrolled 1.2 becomes 100, -0.1 becomes 0, and the 0.5
        // fallback becomes 50, which gives pitch 1.0.
        return Math.max(0, Math.min(1, getScrollPosition(event))) * 100;
    }

    /**
     * Returns the normalized scroll position in a scrollable view. Interpreting an {@link
     * AccessibilityEvent} that has {@link AccessibilityEvent#TYPE_VIEW_SCROLLED} as its {@link
     * AccessibilityEvent#getEventType() eventType}.
     *
     * <p><b>Note</b> The returned position may lie outside of the {@code [0, 1]} interval if the
     * user scrolls beyond the specified maximum scroll position.
     *
     * @param event The accessibility event.
     * @return The normalized scroll position, or 0.5 when it can't be determined.
     */
    private float getScrollPosition(AccessibilityEvent event) {
        // Three sources are tried in order: item index over item count, scroll pixels over maximum
        // scroll, then scroll pixels over item count. The first usable one wins, and 0.5 is the
        // fallback.
        AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        int itemCount = event.getItemCount();
        int fromIndex = event.getFromIndex();

        // A negative fromIndex means the index is unknown. A positive itemCount avoids dividing by
        // zero. The float cast prevents integer division. For example, fromIndex 20 with 80 items
        // gives 0.25.
        if ((fromIndex >= 0) && (itemCount > 0)) {
            return (float) fromIndex / itemCount;
        }

        int scrollY = record.getScrollY();
        int maxScrollY = record.getMaxScrollY();

        // This branch is used when the item data is missing. For example, scrollY 300 with
        // maxScrollY 1200 gives 0.25.
        if ((scrollY >= 0) && (maxScrollY > 0)) {
            return (float) scrollY / maxScrollY;
        }
        // This branch is reached only when maxScrollY is not positive. scrollY is then compared
        // with the item count instead. For example, scrollY 3 with 10 items gives 0.3.
        if (scrollY >= 0 && itemCount > 0 && scrollY <= itemCount) {
            return (float) scrollY / itemCount;
        }

        // With no usable data the position reads as the middle, so the scroll sound plays at its
        // normal pitch of 1.0.
        return 0.5f;
    }
}
