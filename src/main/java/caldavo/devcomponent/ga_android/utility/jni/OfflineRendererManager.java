/*
 * Exposes static native calls, backed by libraries loaded once at class initialization, to open a
 * target, register a font face by file path, draw a titled image into a Bitmap returning an int,
 * and close.
 */
package caldavo.devcomponent.ga_android.utility.jni;

import android.graphics.Bitmap;

public class OfflineRendererManager {
  static {
    // Libraries load in the listed order; if any fails, UnsatisfiedLinkError stops class
    // initialization.
    System.loadLibrary("gnustl_shared");
    System.loadLibrary("z");
    System.loadLibrary("png");
    System.loadLibrary("giflib");
    System.loadLibrary("freetype");
    System.loadLibrary("cairo");
    System.loadLibrary("PocoFoundation");
    System.loadLibrary("PocoXML");
    System.loadLibrary("android-ga30renderer");
    System.loadLibrary("OfflineRendererManager");
  }

  /**
   * Open File
   */
  public static native void open(String target);

  /**
   * Close File
   */
  public static native void close();

  /**
   * Register user-defined font
   */
  public static native void setFont(String faceName, String path);

  /**
   * draw map image
   */
  public static native int draw(Bitmap bitmap, String title);
}
