/*
 * Promotes a service to the foreground with a notification and declares the system-exempted
 * foreground service type, as API 34 requires.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * The API 34 form of startForeground, which names the service type.
 */
public final class ForegroundCompat {
    public static void startForeground(Service service, Notification notification) {
        // The notification id is always 1, so repeated calls replace the same notification.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
