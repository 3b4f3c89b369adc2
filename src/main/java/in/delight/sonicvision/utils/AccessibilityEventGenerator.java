package in.delight.sonicvision.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import timber.log.Timber;

/**
 * Sends {@link AccessibilityEvent} of its own, so that a screen reader speaks their text
 */
public class AccessibilityEventGenerator {
    private static AccessibilityEventGenerator ourInstance;

    private Context mContext;
    private AccessibilityManager mAccessibilityManager;

    public static AccessibilityEventGenerator getInstance(Context context) {
        if (ourInstance == null) {
            Timber.i("The instance of AccessibilityEventGenerator has not yet been created...");
            ourInstance = new AccessibilityEventGenerator(context);
        }
        Timber.i("Returning the instance to the requesting class. hashcode: %s", Integer.toString(ourInstance.hashCode()));
        return ourInstance;
    }

    private AccessibilityEventGenerator(Context context) {
        Timber.i("Creating the instance of AccessibilityEventGenerator");
        mContext = context;
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Sends a window state change with the given text while accessibility is on.
     * Its class name is the one of this class, so that ProcessorAudibility keeps it silent.
     *
     * @param text the text to be spoken
     */
    public void sendEvent(String text) {
        if (!mAccessibilityManager.isEnabled()) {
            Timber.i("Accessibility is off, the event is not sent: %s", text);
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setClassName(AccessibilityEventGenerator.class.getName());
        event.setPackageName(mContext.getPackageName());
        event.getText().add(text);
        mAccessibilityManager.sendAccessibilityEvent(event);
        Timber.i("Sent the event: %s", text);
    }
}
