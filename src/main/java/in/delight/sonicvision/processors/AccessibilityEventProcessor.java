package in.delight.sonicvision.processors;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import in.delight.sonicvision.listeners.AccessibilityEventListener;
import in.delight.sonicvision.services.SonicVisionService;
import in.delight.sonicvision.utils.AccessibilityEventUtils;
import in.delight.sonicvision.utils.CallStateMonitor;

import java.util.LinkedList;
import java.util.List;

/**
 * Process the {@link AccessibilityEvent} events
 *
 * @see android.accessibilityservice.AccessibilityService#onAccessibilityEvent(AccessibilityEvent)
 */
public class AccessibilityEventProcessor {
    private final SonicVisionService mService;
    private CallStateMonitor mCallStateMonitor;

    private List<AccessibilityEventListener> mAccessibilityEventListeners;

    private AccessibilityManager mAccessibilityManager;

    private boolean mIsUserTouchExploring;

    private long mLastWindowStateTime;

    public AccessibilityEventProcessor(SonicVisionService service) {
        mAccessibilityEventListeners = new LinkedList<>();
        mAccessibilityManager = (AccessibilityManager) service.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mService = service;
    }

    public void setCallStateMonitor(CallStateMonitor mCallStateMonitor) {
        this.mCallStateMonitor = mCallStateMonitor;
        this.mCallStateMonitor.startMonitor();
    }

    /**
     * Process the {@link AccessibilityEvent}
     *
     * @param event the event which is to be processed
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!shouldDropEvent(event)) {
            processEvent(event);
        }
    }

    /**
     * A check to drop any event by looking at it
     *
     * @param event the event which is to be checked before taking it up for processing
     * @return a boolean value for the event to be dropped or not
     */
    private boolean shouldDropEvent(AccessibilityEvent event) {
        if (event == null) {
            return true;
        }

        int eventType = event.getEventType();

        // window state changes without any text or description are dropped
        if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return TextUtils.isEmpty(AccessibilityEventUtils.getEventTextOrDescription(event));
        }

        return false;
    }

    /**
     * Passes the event to every registered listener
     *
     * @param event the event which is to be passed on
     */
    private void processEvent(AccessibilityEvent event) {
        for (AccessibilityEventListener mAccessibilityEventListener : mAccessibilityEventListeners) {
            mAccessibilityEventListener.onAccessibilityEvent(event);
        }
    }

    /**
     * Add instances of {@link AccessibilityEventListener}
     *
     * @param feedbackListener instance of AccessibilityEventListener
     */
    public void addAccessibilityEventListener(AccessibilityEventListener feedbackListener) {
        mAccessibilityEventListeners.add(feedbackListener);
    }


    /**
     * Remove instances of {@link AccessibilityEventListener}
     *
     * @param listener to be removed
     */
    public void postRemoveAccessibilityEventListener(final AccessibilityEventListener listener) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mAccessibilityEventListeners.remove(listener);
            }
        });
    }
}
