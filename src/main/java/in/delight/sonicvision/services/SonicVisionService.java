/*
 * Accessibility service that, on connection, builds an AccessibilityEventProcessor with a
 * ProcessorAudibility listener and a CallStateMonitor, then forwards each accessibility event to
 * it. It also registers a SonicVisionReceiver for charger, screen and unlock broadcasts for as
 * long as it is connected. A static flag reports whether it is connected. Unbinding or destruction
 * clears that flag and unregisters the receiver.
 */
package in.delight.sonicvision.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;

import in.delight.sonicvision.broadcastReceivers.SonicVisionReceiver;
import in.delight.sonicvision.processors.AccessibilityEventProcessor;
import in.delight.sonicvision.processors.ProcessorAudibility;
import in.delight.sonicvision.utils.CallStateMonitor;

import timber.log.Timber;

/**
 * The accessibility service of Sonic Vision: passes every {@link AccessibilityEvent} on to the
 * {@link AccessibilityEventProcessor} and listens to the device events while it is connected
 */
public class SonicVisionService extends AccessibilityService {
    /**
     * Static, so other components can query it through isServiceActive without a reference to the
     * service. It is set to true only as the last step of onServiceConnected.
     */
    private static boolean serviceActive = false;

    private AccessibilityEventProcessor mAccessibilityEventProcessor;
    private SonicVisionReceiver mSonicVisionReceiver;

    /**
     * @return whether the service is connected
     */
    public static boolean isServiceActive() {
        return serviceActive;
    }

    @Override
    protected void onServiceConnected() {
        Timber.i("SonicVisionService is connected");
        super.onServiceConnected();

        Timber.i("Creating the AccessibilityEventProcessor");
        mAccessibilityEventProcessor = new AccessibilityEventProcessor(this);
        mAccessibilityEventProcessor.addAccessibilityEventListener(new ProcessorAudibility(this));
        mAccessibilityEventProcessor.setCallStateMonitor(new CallStateMonitor(this));

        // Screen broadcasts reach only a receiver registered at run time
        Timber.i("Registering the SonicVisionReceiver");
        // The screen is assumed on at connection, so a false left over from an earlier connection
        // is cleared before the receiver starts updating the flag.
        SonicVisionReceiver.isScreenOn = true;
        mSonicVisionReceiver = new SonicVisionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mSonicVisionReceiver, intentFilter);

        serviceActive = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events delivered before onServiceConnected find no processor and are dropped.
        if (mAccessibilityEventProcessor != null) {
            mAccessibilityEventProcessor.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
        Timber.i("SonicVisionService is interrupted");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.i("SonicVisionService is unbound");
        deactivate();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Timber.i("SonicVisionService is destroyed");
        deactivate();
        super.onDestroy();
    }

    /**
     * Both onUnbind and onDestroy call this. Nulling the field makes the second call skip
     * unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private void deactivate() {
        serviceActive = false;
        if (mSonicVisionReceiver != null) {
            unregisterReceiver(mSonicVisionReceiver);
            mSonicVisionReceiver = null;
        }
    }
}
