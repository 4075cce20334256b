/*
 * Starts a local tile server and builds a map view inside a Robolectric activity. It then checks
 * that the view reports ready, requests a level-9 tile image, and holds an image for every tile it
 * keeps. The test pumps the main looper while it polls, because the map's work is delivered
 * through that looper.
 */
package caldavo.devcomponent.ga_android.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppStart;
import standin.tiles.TileServer;

/** The map view loads its definition from the tile server, reports ready, and gets an image for every tile it shows. */
@RunWith(RobolectricTestRunner.class)
public class GAMapViewTileTest {

    @Test
    public void mapBecomesReadyAndItsTilesLoadFromTheTileServer() throws Exception {
        AppStart.device(); // the device, with its data folder (the map's cache root)
        TileServer server = TileServer.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GAMapView view = new GAMapView(activity, null);
            activity.setContentView(view);
            AtomicBoolean ready = new AtomicBoolean();
            view.setCachePath(GeoAccessEnum.CachePath.Default);
            // A dynamic proxy stands in for IMapListener. Only onReadyState sets the flag; every
            // other callback returns null and does nothing.
            view.setMapListener((IMapListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMapListener.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("onReadyState")) {
                            ready.set(true);
                        }
                        return null;
                    }));
            // Points the view at the local server's root with the PFM directory layout. That
            // layout decides the tile path checked below.
            view.setGAMapViewInfo(new GAMapViewInfo[] {new GAMapViewInfo("http://127.0.0.1:18082/", "PFM", GeoAccessEnum.DirectoryType.PFM)});
            // Tokyo station (Tokyo datum) at 1:10000: level 9, 640 m tiles, column 2412 and row 2366 of zone 9.
            view.setCenterWithScale(new DPoint(139.7671, 35.6812), 10000f);

            // The view's first child is taken as its BaseMap, whose tile cache the assertions
            // read.
            BaseMap map = (BaseMap) view.getChildAt(0);
            // Polls up to 200 times at 50 ms each, about 10 s in all. It stops early once the
            // ready flag is set and every cached tile exists.
            for (int i = 0; i < 200 && !(ready.get() && allTilesLoaded(map)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("onReadyState", ready.get());
            assertTrue(server.requests().contains("/img09/K09/024023/1266.png"));
            assertTrue("every shown tile has its image", allTilesLoaded(map));
            // The first cached tile's level must be 9, the level that the 1:10000 scale gives.
            assertEquals(9, map.tileCache.cache.get(0).level);
        } finally {
            server.stop();
        }
    }

    private static boolean allTilesLoaded(BaseMap map) {
        // Holds the cache list's monitor while streaming over it. An empty cache counts as not
        // loaded, so a map that has not fetched anything yet cannot pass.
        synchronized (map.tileCache.cache) {
            return !map.tileCache.cache.isEmpty()
                    && map.tileCache.cache.stream().allMatch(t -> t.getResponseType() == Tile.ResponseType.Exist);
        }
    }
}
