package in.delight.sonicvision.utils;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Helpers to read {@link AccessibilityEvent}
 */
public class AccessibilityEventUtils {

    /**
     * @param event the event to be read
     * @return the content description of the event when it has one, else its text
     */
    public static CharSequence getEventTextOrDescription(AccessibilityEvent event) {
        CharSequence description = event.getContentDescription();
        if (!TextUtils.isEmpty(description)) {
            return description;
        }
        return TextUtils.join(" ", event.getText());
    }
}
