/*
 * Stand-in for the phone's clock where the SDK waits (Robolectric shadow of SystemClock):
 * SystemClock.sleep really sleeps, as on a device, and moves Robolectric's clock on with it. The
 * SDK's readers poll their worker threads with SystemClock.sleep, which Robolectric otherwise
 * skips at once.
 */
package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowRealSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early here, whereas Android's SystemClock.sleep keeps
            // sleeping the full time.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
