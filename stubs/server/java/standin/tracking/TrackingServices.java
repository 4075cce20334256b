/*
 * Stands in for Android's service host under Robolectric, which records startService and bindService but
 * creates no service (test side). install() registers, for the tracking library's services, a binder that
 * creates the service the first time the app's bindService connection uses it (as BIND_AUTO_CREATE does):
 * LbsTrackingService (also started, as App.start() asks) and the track service named by
 * Props.getTrackServiceName(), which LbsTrackingService binds. Call it before the app binds.
 */
package standin.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.ELTEVAN.tracking.Props;
import com.ELTEVAN.tracking.services.LbsTrackingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class TrackingServices {
    private TrackingServices() {
    }

    public static void install(Application app) throws ClassNotFoundException {
        // The intents as LbsTrackingService and LbsTrackingManager build them: Robolectric matches a bind by its intent.
        // As on a device, unbindService calls no onServiceDisconnected (that is only for a service that died).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        String trackService = Props.getTrackServiceName();
        host(app, new Intent().setClassName(app, trackService), Class.forName(trackService).asSubclass(Service.class), false);
        host(app, new Intent(app, LbsTrackingService.class).setPackage("com.ELTEVAN.tracking.services")
                .setAction("com.ELTEVAN.tracking.services.LbsTrackingService"), LbsTrackingService.class, true);
    }

    private static void host(Application app, Intent intent, Class<? extends Service> type, boolean started) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
            private IBinder service;

            @Override
            public synchronized IInterface queryLocalInterface(String descriptor) {
                if (service == null) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                    if (started) {
                        controller.startCommand(0, 1);
                    }
                    service = controller.get().onBind(intent);
                }
                return service.queryLocalInterface(descriptor);
            }
        });
    }
}
