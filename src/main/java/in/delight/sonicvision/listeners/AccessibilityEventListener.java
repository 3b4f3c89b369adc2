package in.delight.sonicvision.listeners;

import android.view.accessibility.AccessibilityEvent;

/**
 * Listener of {@link AccessibilityEvent}
 */
public interface AccessibilityEventListener {
    /**
     * Called whenever the main processor, {@link in.delight.sonicvision.processors.AccessibilityEventProcessor}
     * processes the event and it is ready to be listened by the instances of AccessibilityEventListener. That allows
     * to create a composite object by aggregating different concern handlers to classify the responsibilities.
     *
     * @param event the event passed on by the processor
     */
    void onAccessibilityEvent(AccessibilityEvent event);
}
