/*
 * Loads one map tile bitmap on a worker thread. It first decodes the cached file under the save
 * root. When that file is missing or undecodable and the map is online, it fetches the tile over
 * HTTP and writes it back to the cache. The response type tracks the outcome: Still while pending,
 * Exist when a bitmap was obtained and None when nothing exists. finish hands the bitmap, possibly
 * null, to the base class, and Nokia.createTileList fills the url, path and option fields before a
 * thread is requested.
 */
package caldavo.devcomponent.ga_android.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import caldavo.devcomponent.ga_android.exception.GAException;

public class NokiaTile extends Tile
{
    /**
     * Worker created by getThread and cleared by cancel.
     */
    private NokiaTileThread thread = null;
    /**
     * Query string appended to the request URL; cacheFilePath is joined to saveRootPath to locate
     * the cached file.
     */
    String optionParameter = null;
    String cacheFilePath = null;

    NokiaTile(int zoomLevel, int row, int column)
    {
        super(zoomLevel, row, column);
    }

    /**
     * Returns a new worker only while the response is still Still and no previous worker is
     * loading, otherwise null, so a tile is not loaded twice at once.
     */
    @Override
    TileThread getThread()
    {
        NokiaTileThread out = null;

        ResponseType responseType = getResponseType();
        if(responseType == ResponseType.Still)
        {
            boolean isThreadNull = true;
            if(thread != null)
            {
                isThreadNull = !loading;
            }
            if(isThreadNull)
            {
                thread = new NokiaTileThread();
                out = thread;
            }
        }

        return out;
    }


    /**
     * Flags the running worker to stop at its next check and marks the tile ignored;
     * createTileList clears ignore again when the tile is back in view.
     */
    @Override
    void cancel()
    {
        if(thread != null)
        {
            thread.cancel = true;
        }
        thread = null;
        ignore = true;
    }


    /**
     * Writes the bitmap to the cache path while synchronized on the tile, and writes nothing
     * without a save root or bitmap. mkdirs is retried up to five more times while it returns
     * false. The file is compressed as JPEG when the path contains jpeg or jpg, otherwise as PNG,
     * at quality 100. Errors are only printed.
     */
    private void save(Bitmap bitmap, String path)
    {
        synchronized(this)
        {

            if(saveRootPath != null && bitmap != null)
            {
                try
                {
                    final int RETRY_COUNT = 5;
                    File file = new File(path);
                    if (!file.exists())
                    {
                        int mkdirCount = 0;
                        while(!file.getParentFile().mkdirs() && ++mkdirCount <= RETRY_COUNT)
                        {
                        }
                        file.createNewFile();
                    }
                    FileOutputStream output = new FileOutputStream(path);
                    try
                    {

                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    if(path.contains("jpeg") || path.contains("jpg"))
                    {
                        format = Bitmap.CompressFormat.JPEG;
                    }
                    bitmap.compress(format, 100, output);

                    output.flush();
                    }
                    finally
                    {
                        output.close();
                    }
                }
                catch (Exception e)
                {
                    GAException exception = new GAException(e);
                    exception.printStackTrace();
                }
            }
        }
    }


    class NokiaTileThread extends TileThread
    {
        StringBuilder builder = new StringBuilder();

        NokiaTileThread()
        {
            super();
        }

        /**
         * The cache path is built once in the reused builder, which is cleared later before the
         * request URL is built.
         */
        public void run()
        {
            builder.append(saveRootPath);
            builder.append(cacheFilePath);
            String cachePath = builder.toString();
            Bitmap bitmap = null;

            try
            {
                // Marks the tile pending before any work; returning on cancel skips finish.
                setResponseType(ResponseType.Still);
                if (cancel)
                {
                    return;
                }

                NokiaTile.this.loading = true;
                boolean needServer = true;
                File file = new File(cachePath);
                // A file that exists but does not decode leaves needServer true, so an online tile
                // is downloaded again.
                if (file.exists())
                {
                    FileInputStream fileInput =
                            new FileInputStream(file);
                    BufferedInputStream bufferedInput =
                            new BufferedInputStream(
                                    fileInput);
                    ByteArrayOutputStream byteOutput =
                            new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;

                    try
                    {
                    while (true)
                    {
                        count = bufferedInput.read(buffer);
                        if (!(count >= 0))
                        {
                            byte[] data =
                                    byteOutput.toByteArray();
                            if (cancel)
                            {
                                fileInput.close();
                                bufferedInput.close();
                                byteOutput.close();
                                return;
                            }
                            bitmap = BitmapFactory
                                    .decodeByteArray(
                                            data,
                                            0,
                                            data.length);
                            fileInput.close();
                            bufferedInput.close();
                            byteOutput.close();
                            if (bitmap != null)
                            {
                                setResponseType(ResponseType.Exist);
                                needServer = false;
                            }
                            break;
                        }
                        byteOutput.write(buffer, 0, count);
                    }
                    }
                    finally
                    {
                        bufferedInput.close();
                    }
                }
                else
                {
                    // Offline with no cached file there is nothing to load, so the tile is marked
                    // None.
                    if (!online)
                    {
                        setResponseType(ResponseType.None);
                    }
                }

                if (online && needServer)
                {
                    InputStream is;
                    if (cancel)
                    {
                        return;
                    }

                    builder.delete(0, builder.length());
                    builder.append(url);
                    builder.append(directoryPath);
                    builder.append(optionParameter);
                    String requestPath = builder.toString();

                    // A new client is made for each request and shut down in finally whatever the
                    // status.
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(requestPath);
                    try
                    {
                    HttpResponse response = client.execute(get);
                    int statusCode =
                            response.getStatusLine().getStatusCode();

                    switch(statusCode)
                    {
                        case HttpStatus.SC_OK:
                            is = response.getEntity().getContent();
                            if (cancel)
                            {
                                is.close();
                                return;
                            }

                            bitmap = BitmapFactory.decodeStream(is);
                            if (bitmap != null)
                            {
                                setResponseType(ResponseType.Exist);
                            }
                            is.close();
                            // A cancel that arrives during the download recycles the bitmap and
                            // resets the state to Still so the tile can be requested again, then
                            // returns without saving or finishing.
                            if (cancel)
                            {
                                if (bitmap != null)
                                {
                                    setResponseType(ResponseType.Still);
                                    if (!bitmap.isRecycled())
                                    {
                                        bitmap.recycle();
                                    }
                                }
                                return;
                            }

                            break;
                        case HttpStatus.SC_NOT_FOUND:
                            setResponseType(ResponseType.None);
                            Log.e("HttpStatus", "SC_NOT_FOUND");
                            break;
                        // Other statuses leave the state Still and the bitmap null, so save does
                        // nothing and finish receives null.
                        default:
                            Log.e("HttpStatus", "error ");
                            break;
                    }
                    }
                    finally
                    {
                        client.getConnectionManager().shutdown();
                    }

                    // bitmap is null after a 404 or an undecodable body, in which case save writes
                    // nothing.
                    save(bitmap, cachePath);
                }
            }
            catch(OutOfMemoryError memoryError)
            {
                // On running out of memory the tile is marked None and a collection is requested;
                // finish still runs afterwards.
                Log.v("out", cachePath);
                setResponseType(ResponseType.None);
                System.gc();
            }
            catch (Exception e)
            {
                GAException exception = new GAException(e);
                exception.printStackTrace();
            }

            // A cancel seen after loading discards the bitmap and restores Still, so finish
            // receives null.
            if (cancel && bitmap != null)
            {
                setResponseType(ResponseType.Still);
                if (!bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
                bitmap = null;
            }

            finish(bitmap);
        }
    }
}
