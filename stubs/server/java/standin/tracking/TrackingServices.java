/*
 * Stands in for Android's service host under Robolectric, which records startService and bindService but
 * creates no service (test side): builds the tracking library's services as the app starts and binds them
 * (LbsTrackingService started, the track service named by Props.getTrackServiceName() bound by it) and
 * registers their binders, so that bindService connects to them.
 */
package standin.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.ELTEVAN.tracking.Props;
import com.ELTEVAN.tracking.services.LbsTrackingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class TrackingServices {
    private TrackingServices() {
    }

    /** Creates the track service, then LbsTrackingService (created and started); returns the latter. */
    public static LbsTrackingService install(Application app) throws ClassNotFoundException {
        host(app, Class.forName(Props.getTrackServiceName()).asSubclass(Service.class), false);
        return host(app, LbsTrackingService.class, true);
    }

    private static <T extends Service> T host(Application app, Class<T> type, boolean start) {
        Intent intent = new Intent(app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        if (start) {
            controller.startCommand(0, 1);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(intent));
        return controller.get();
    }
}
