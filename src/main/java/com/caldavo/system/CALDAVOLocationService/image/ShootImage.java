/*
 * Picks a file for a camera photo, then either deletes it or rewrites it upright and smaller and
 * registers it with the media scanner. All state is static. getOutputImageFile sets mPath,
 * mFileName and mImageFile and returns a FileProvider URI for the file. deleteOutputImageFile and
 * MediaGalleryReflect act on that same mImageFile, so getOutputImageFile must run first; each does
 * nothing while mImageFile is null. The scanner callback clears mImageFile once scanning
 * completes, and isPossibleImageCount is a separate count check against ComImage.
 */
package com.caldavo.system.CALDAVOLocationService.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShootImage {
    // Debug TAG
    private static final String TAG = ShootImage.class.getSimpleName();
    // 保存パス
    private static String mPath;
    // ファイル名
    private static String mFileName;
    // 画像ファイル
    private static File mImageFile;
    // メディアスキャンクラス
    private static MediaScannerConnection m_mediaScannerConnection;

    //----------------------------------------------------------------------
    // 機能：ファイル名取得
    // 補足：
    //----------------------------------------------------------------------
    public static String getImageFilename() {
        // Path and name are never cleared, so this keeps returning the last chosen file even after
        // mImageFile is reset. It returns null before any getOutputImageFile call.
        if (mPath != null && mFileName != null) {
            File file = new File(mPath, mFileName);
            return file.getAbsolutePath();
        }
        return null;
    }

    //----------------------------------------------------------------------
    // 機能：出力用撮影ファイル作成
    // 補足：
    //----------------------------------------------------------------------
    public static Uri getOutputImageFile(Context context) throws Exception {
        try {
            // Tries DCIM/100MEDIA, then DCIM/100ANDRO, then DCIM/Camera, creating only Camera when
            // none of them exists. With no DCIM folder, mkdirs is asked to create DCIM and Camera
            // together.
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File path;

            //DCIMフォルダを検索
            if (dcim.exists()) {
                path = new File(dcim, "100MEDIA/");
                if (!path.exists()) {
                    path = new File(dcim, "100ANDRO/");
                    if (!path.exists()) {
                        path = new File(dcim, "Camera/");
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                    }

                }
            } else
            {
                path = new File(dcim, "Camera/");
                path.mkdirs();
            }
            Date date = new Date(System.currentTimeMillis());
            // Names are IMG_, the date as yyyyMMdd, an underscore, the time as HHmmss, then .jpg,
            // so two calls within the same second pick the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.JAPANESE);
            String filename = sdf.format(date) + ".jpg";

            mImageFile = new File(path, filename);
            mPath = path.getAbsolutePath();
            // The authority string must match a FileProvider declared by the app, and the file
            // must lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            mFileName = filename;
            //ユーザのファイル取得権限を付与する
            return FileProvider.getUriForFile(
                    context, "com.caldavo.system.CALDAVOLocationService.havi.fileprovider",
                    mImageFile);

        } catch (Exception e) {
            throw e;
        }
    }

    //----------------------------------------------------------------------
    //機能：作成画像ファイル削除
    //補足：
    //----------------------------------------------------------------------
    public static void deleteOutputImageFile() throws Exception {
        try {
            // Clearing mImageFile afterwards makes a second call, or a later MediaGalleryReflect,
            // do nothing.
            if (mImageFile !=null){
                if (mImageFile.exists())
                {
                    mImageFile.delete();
                }
                mImageFile = null;

            } else
            {
                return;
            }

        } catch (Exception e) {
            throw e;

        }
    }

    //----------------------------------------------------------------------
    //機能：カメラで作成した画像をメディアギャラリーに反映
    //補足：
    //----------------------------------------------------------------------
    public static void MediaGalleryReflect(final Context context) throws Exception {
        try {
            FileOutputStream out = null;
            Bitmap bmp = null;
            try {
                if (mImageFile != null)
                    if (mImageFile.exists()) {

                        String filename = mImageFile.getAbsolutePath();
                        Log.v(TAG, "MediaGalleryReflect() : filename = [" + filename + "]");

                        // 解析用オプションでデコード、その後の処理
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The bounds-only decode fills outWidth and outHeight without loading
                        // pixels, for getInSampleSize below.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filename, options);

                        // 写真の向きを補正
                        Matrix matrix =  new Matrix();
                        ExifInterface exifInterface = new ExifInterface(filename);
                        // A missing tag reads as ORIENTATION_UNDEFINED, which leaves the matrix
                        // unrotated.
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        // ROTATE_90, ROTATE_180 and ROTATE_270 are corrected; every other
                        // orientation value keeps the image as decoded.
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                            matrix.postRotate(90);
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                            matrix.postRotate(180);
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                            matrix.postRotate(270);
                        else
                            matrix.postRotate(0);

                        //画像のピクセル数を減らす
                        options.inJustDecodeBounds = false;
                        // Decodes at a reduced size; e.g. a 4000x3000 photo gets 4 and decodes to
                        // 1000x750.
                        options.inSampleSize = getInSampleSize(options, 1024, 768);
                        bmp = BitmapFactory.decodeFile(filename, options);

                        //向きの補正を反映
                        bmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);

                        // ファイル保存
                        out = new FileOutputStream(filename);
                        // Overwrites the original file at JPEG quality 100 with the reduced,
                        // rotated image.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        //ファイルを閉める
                        out.close();

                        //ギャラリーを更新
                        m_mediaScannerConnection = new MediaScannerConnection(context, m_scannerConnectionClient);
                        // m_mediaScannerConnection is assigned before connect because the client's
                        // callbacks read that static field.
                        m_mediaScannerConnection.connect();
                    }
            } catch (Exception e) {
                throw e;
            } finally {
                //ファイルを閉める
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                //メモリを空ける
                if (bmp != null) {
                    // Runs on both success and failure, releasing the pixel memory of the bitmap
                    // held last.
                    bmp.recycle();
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    //***********************************
    //  MediaScannerConnectionClient
    //***********************************
    private static MediaScannerConnection.MediaScannerConnectionClient m_scannerConnectionClient =
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    /**
                     * メディアギャラリー接続完了
                     */
                    public void onMediaScannerConnected() {

                        //メディアスキャン
                        if (mImageFile == null) {
                            return;
                        }
                        // Scans the file chosen by the last getOutputImageFile call, as a JPEG.
                        m_mediaScannerConnection.scanFile(mImageFile.getAbsolutePath(), "image/jpeg");
                    }
                    /**
                     * メディアギャラリー処理完了
                     */
                    public void onScanCompleted(String path, Uri uri) {

                        Log.d(TAG, "Scanned " + path + ":");
                        Log.d(TAG, "-> uri=" + uri);

                        //スキャン接続を切断
                        m_mediaScannerConnection.disconnect();

                        // After this, deleteOutputImageFile and another MediaGalleryReflect do
                        // nothing until getOutputImageFile runs again.
                        mImageFile = null;
                    }
    };
    //----------------------------------------------------------------------
    //機能：縮小率算出
    //補足：
    //----------------------------------------------------------------------
    private static int getInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            //Landscape (Horizontal)
            if (width > height) {
                // Divides the shorter side by its target. Landscape 4000x3000 gives
                // round(3000/768) = 4, and portrait 3000x4000 gives round(3000/1024) = 3. A result
                // of 0, e.g. for 1100x300, is treated as 1 by BitmapFactory.
                inSampleSize = Math.round((float) height / reqHeight);
            } else {  //Portrait (Vertical)
                inSampleSize = Math.round((float) width / reqWidth);
            }
        }
        return inSampleSize;
    }

    //----------------------------------------------------------------------
    //機能：上限数チェック
    //補足：
    //----------------------------------------------------------------------
    public static boolean isPossibleImageCount(int possibleAreaNum){

        boolean possibleFlg = false;
        try {
            int entryAmount = ComImage.getInstance().getImageEntryAmount();
            // True only when the entry amount covers the current count plus possibleAreaNum, e.g.
            // 5 >= 3 + 2; any exception gives false.
            if (entryAmount >= (ComImage.getInstance().getImageCount() + possibleAreaNum))
                possibleFlg = true;
        } catch (Exception e) {
        }

        return possibleFlg;
    }
}
