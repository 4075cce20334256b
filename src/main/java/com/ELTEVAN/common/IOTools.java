/*
 * Stream helpers: a close that accepts null and logs failures instead of throwing, a file-to-file
 * copy that reports success as a boolean, and read-to-end methods that drain an InputStream into
 * bytes or a String. copy releases both streams through close in its finally block. readToEnd
 * builds on readToEndAsArray, and neither closes the stream passed in, so the caller keeps
 * ownership of it.
 */
package com.ELTEVAN.common;

import android.util.Log;

import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOTools {
    private static final String TAG = IOTools.class.getSimpleName();

    /**
     * The private constructor prevents instantiation; every member is static.
     */
    private IOTools() {
    }

    /**
     * ストリームを閉じます（例外発生時はログ出力します）。 nullでも処理可能です。
     *
     * @param closeable クローズ対象<br>
     *                  Streamを指定する
     */
    public static void close(Closeable closeable) {
        // Accepting null lets finally blocks pass streams that were never opened.
        if (closeable == null) {
            return;
        }
        try {
            // A failing close is only logged, so callers never see it.
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }

    /**
     * ファイルコピー
     *
     * @param src  コピー元
     * @param dest コピー先
     * @return true:正常終了 false:異常終了
     */
    public static boolean copy(File src, File dest) {
        // Both streams start as null so the finally block can close whichever one was opened; if
        // opening src throws, out is still null.
        FileInputStream input = null;
        OutputStream out = null;
        boolean isSuccess = false;
        try {
            input = new FileInputStream(src);
            // FileOutputStream creates dest or truncates an existing file before the bytes are
            // written.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            while (true) {
                int readLen = input.read(buffer);
                // read returns -1 at end of file; with a 4096-byte buffer it does not return 0, so
                // the loop ends only at end of file or on an exception.
                if (readLen > 0)
                    out.write(buffer, 0, readLen);
                else
                    break;
            }
            // This is set only after the last chunk is written, so any IOException leaves the
            // result false.
            isSuccess = true;
        } catch (IOException e) {
            LOG.ErrorLog(TAG, "copy", e);
        } finally {
            close(input);
            close(out);
        }

        return isSuccess;
    }

    /**
     * 最後まで読み込み、バイト配列を返します。
     *
     * @param input 入力ストリーム
     * @return バイト配列。
     * @throws IOException           パーミッションや他の理由で読み込み失敗時の例外
     */
    public static byte[] readToEndAsArray(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The condition is always true; the loop exits only through the break when read returns
        // -1.
        while (0 <= 0) {
            int len = data.read(buffer);
            if (len == -1) {
                break;
            }
            output.write(buffer, 0, len);
        }
        // The whole stream is held in memory, so the array is as large as all the bytes read.
        return output.toByteArray();
    }

    /**
     * 入力ストリームの終端まで読み込み、文字列として返します。 ストリームはクローズしません。
     *
     * @param input 入力ストリーム
     * @return 文字列
     * @throws IOException           パーミッションや他の理由で読み込み失敗時の例外
     */
    public static String readToEnd(InputStream input) throws IOException {
        byte[] byta = readToEndAsArray(input);
        // new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android.
        return new String(byta);
    }
}
