/*
 * Network callback used as a wait signal: it counts a latch down each time a network other than
 * previous becomes available.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down once a network other than the previous one becomes the default.
 */
public final class NetworkSwitchCallback extends ConnectivityManager.NetworkCallback {
    public final Network previous;
    public final CountDownLatch latch;

    public NetworkSwitchCallback(Network previous, CountDownLatch latch) {
        this.previous = previous;
        this.latch = latch;
    }

    @Override
    public void onAvailable(Network network) {
        // When previous is null, every available network counts. Each qualifying onAvailable call
        // counts the latch down one more time.
        if (!network.equals(previous)) {
            latch.countDown();
        }
    }
}
