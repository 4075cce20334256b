// Stand-in for the display surface behind the map library's SurfaceView (tile.BaseMap). Robolectric's own
// SurfaceView shadow hands out a holder whose lockCanvas() returns null, so the map would never draw and never
// ask the tile server for a tile. This shadow's holder returns a canvas over a bitmap of the view's size (the
// "surface"), so BaseMap's draw thread runs its onDraw: tiles are listed, requested and drawn. Registered for all
// tests in src/test/resources/robolectric.properties.
package standin.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowMapSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
    }
}
