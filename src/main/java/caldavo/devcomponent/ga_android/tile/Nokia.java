package caldavo.devcomponent.ga_android.tile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.DatabaseOpenHelper;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;
import caldavo.devcomponent.ga_android.utility.async.NokiaMapsCopyrightDownloaderTask;

public class Nokia extends Mercator
{
    private static final String COPYRIGHT =
            "image/copyright/copyright_03.png";

    private static final String COPYRIGHT_FILE_PATH =
            "copyright.json";

    private HashMap<String, NokiaMapsCopyrightInfo> mCopyrightInfos = null;


    Nokia(Context context, NokiaMapInfo target)
    {
        super(context, target);
        copyrightPath = COPYRIGHT;
    }


    /**
     * Runs up to two passes over the view. Pass 0 fills the rough cache with tiles two scale steps
     * coarser and is skipped unless isRoughCache is set; pass 1 fills the normal tile cache. When
     * isFirst is true only pass 0 runs. Each pass clears the shared tiles list, computes the
     * covered tile range, reuses or creates tiles, puts them into the cache in reverse request
     * order and then removes tiles no longer in view.
     */
    @Override
    protected void createTileList(boolean isFirst)
    {
        // The view's top-left corner in world pixels; rect is rebuilt from it on every pass.
        int x = contentOffset.x;
        int y = contentOffset.y;
        int defaultResolution = mapObject.getRasterPixelWidth();
        String cachePath = getSavePath();

        int size = 1;
        if(!isFirst)
        {
            size = 2;
        }

        for (int i = 0; i < size; i++)
        {
            TileCache cache = super.tileCache;
            int bitmapWidth = getWidth();
            int bitmapHeight = getHeight();
            MapScale scale =
                    mapObject.getLevel(super.level);
            rect.left = x;
            rect.top = y;
            // pixel size of one tile at the current (possibly fractional) zoom level
            double resolution =
                    defaultResolution
                            / (Math.pow(2d, Math.round(super.level)) * 256d
                                    / (Math.pow(2d, super.level) * 256d));
            // The resolution above works out to defaultResolution * 2^level / 2^round(level). With
            // defaultResolution 256, level 3.3 gives about 315.2 pixels per tile and level 2.7
            // about 207.9, so tiles stretch or shrink between integer zoom levels.
            if (i == 0)
            {
                // Pass 0 produces tiles only when the rough cache is in use.
                if (!isRoughCache)
                {
                    continue;
                }

                // the rough cache uses the scale two levels coarser
                int scaleIndex =
                        mapObject.scaleLevel.indexOf(scale);
                int nextScaleIndex =
                        scaleIndex - 2;

                // Clamp to the first scale entry, so a view already at one of the two coarsest
                // entries uses entry 0.
                if(nextScaleIndex < 0)
                {
                    nextScaleIndex = 0;
                }

                scale =
                        mapObject.scaleLevel.get(nextScaleIndex);
                cache = roughCache;
                // Two scale steps coarser means each tile spans four times as many view pixels,
                // e.g. 315.2 becomes about 1260.7.
                resolution *= 4;
            }
            rect.right = rect.left + bitmapWidth;
            rect.bottom = rect.top + bitmapHeight;
            // Tile indices are floor(pixel / resolution). Right and bottom are exclusive, hence
            // the -1: a 480-pixel-wide view starting at 0 with resolution 256 covers columns 0 to
            // 1.
            int startX =
                    (int) Math.floor(rect.left / resolution);
            int endX =
                    (int) Math.floor((rect.right - 1) / resolution);
            int startY =
                    (int) Math.floor(rect.top / resolution);
            int endY =
                    (int) Math.floor((rect.bottom - 1) / resolution);

            // When rotated, the range widens to a square around the view centre whose half-width
            // is half the view diagonal, so every tile the rotated view can touch is included; a
            // 480x800 view gives a half-width of about 466.5 pixels.
            if(super.rotate != 0)
            {
                int rectWidth =
                        ((rect.right - rect.left) / 2);
                int rectHeight =
                        ((rect.bottom - rect.top) / 2);
                int centerX =
                        rect.left + rectWidth;
                int centerY =
                        rect.top + rectHeight;
                double distance =
                        Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2);
                distance = Math.sqrt(distance);
                distance /= 2d;

                startX = (int)((centerX - distance) / resolution);
                endX = (int)((centerX + distance) / resolution);
                startY = (int)((centerY - distance) / resolution);
                endY = (int)((centerY + distance) / resolution);
            }

            // tiles is shared between passes and is what removeNotExist compares the cache
            // against, so it must hold only this pass's tiles.
            tiles.clear();
            // ml is the scale's own level number, used as the tile zoom in paths and cache keys;
            // on the rough pass it comes from the coarser scale.
            int ml = scale.getLevel();

            if (startY < 0)
            {
                startY = 0;
            }
            if (startX < 0)
            {
                startX = 0;
            }

            // Number of tiles per axis at the nearest integer zoom: level 3.3 gives (int)3.8 = 3
            // and 8 tiles, so indices are clamped to 0..7.
            int maxLevel =
                    (int)Math.round(Math.pow(2d, (int)(level + 0.5d)));
            if (endY >= maxLevel)
            {
                endY = maxLevel - 1;
            }
            if (endX >= maxLevel)
            {
                endX = maxLevel - 1;
            }

            for (int row = startY; row <= endY; row++)
            {
                for (int column = startX; column <= endX; column++)
                {
                    String path = getDirectoryPath(ml, row, column);
                    // Reuse the cached tile for this key when present, otherwise create one.
                    NokiaTile tile =
                            (NokiaTile)cache.get(ml, row, column, false);
                    if (tile == null)
                    {
                        tile = new NokiaTile(ml, row, column);
                    }
                    // Every field is refreshed on reused tiles too, and clearing ignore makes a
                    // tile that cancel marked earlier loadable again.
                    tile.ignore = false;
                    tile.directoryPath = path;
                    tile.saveRootPath = cachePath;
                    tile.cacheFilePath =
                            getDirectoryCachePath(ml, row, column);
                    tile.optionParameter =
                            getOptionParameter();
                    tile.url = target.url;
                    tile.online = online;

                    tiles.add(tile);
                }
            }

            // sortByRequestOrder orders the tiles for loading; putting them from last to first
            // makes the first tile the most recent one put into the cache.
            Object[] array = sortByRequestOrder(resolution);
            int arrayLength = array.length;

            for (int counter = arrayLength - 1; counter >= 0; counter--)
            {
                cache.put((NokiaTile)array[counter]);
            }
            // Drops cached tiles that are not in this pass's list.
            cache.removeNotExist(tiles);
        }
    }


    @Override
    protected void readLocalFile() throws GAException
    {
        readLocalRstSvrStd();
        readLocalCopyrightFile();
    }


    /**
     * Builds the server path for a tile, which the tile thread appends to target.url together with
     * getOptionParameter. Column comes before row here, e.g. level 5, row 10, column 17 gives
     * maptile/newest/SCHEME/5/17/10/RES/FORMAT. Returns an empty string when no target is set.
     */
    @Override
    protected String getDirectoryPath(int level, int row, int column)
    {
        String out = "";

        NokiaMapInfo target = (NokiaMapInfo)super.target;
        if(target == null)
        {
            return out;
        }

        StringBuilder builder = getBuilder();
        builder.append("maptile/newest/");
        builder.append(target.getScheme().toString());
        builder.append("/");
        builder.append(level);
        builder.append("/");
        builder.append(column);
        builder.append("/");
        builder.append(row);
        builder.append("/");
        builder.append(target.getResolution().toString());
        builder.append("/");
        builder.append(target.getFormat().toString());
        out = builder.toString();
        return out;
    }

    /**
     * Query string with token and app ID, appended after the tile path; empty without a target.
     */
    protected String getOptionParameter()
    {
        String out = "";

        NokiaMapInfo target = (NokiaMapInfo)super.target;
        if(target == null)
        {
            return out;
        }

        StringBuilder builder = getBuilder();
        builder.append("?");
        builder.append("token=");
        builder.append(target.getToken());
        builder.append("&");
        builder.append("app_id=");
        builder.append(target.getAppID());

        out = builder.toString();
        return out;
    }

    protected String getCopyrightOptionParameter()
    {
        String out = "";

        NokiaMapInfo target = (NokiaMapInfo)super.target;
        if(target == null)
        {
            return out;
        }

        StringBuilder builder = getBuilder();
        builder.append("copyright/newest");

        builder.append("?output=json");
        builder.append("&");
        builder.append("token=");
        builder.append(target.getToken());
        builder.append("&");
        builder.append("app_id=");
        builder.append(target.getAppID());

        out = builder.toString();
        return out;
    }

    /**
     * Cache file path relative to the save root. Unlike the server path it puts row before column,
     * and it ends in the file name plus the format's extension, so one file is kept per scheme,
     * level, row, column, resolution and format.
     */
    protected String getDirectoryCachePath(
            int level, int row, int column)
    {
        String out = "";

        NokiaMapInfo target = (NokiaMapInfo)super.target;
        if(target == null)
        {
            return out;
        }

        StringBuilder builder = getBuilder();
        builder.append(target.getScheme().toString());
        builder.append("/");
        builder.append(level);
        builder.append("/");
        builder.append(row);
        builder.append("/");
        builder.append(column);
        builder.append("/");
        builder.append(target.getResolution().toString());
        builder.append("/");
        builder.append(target.getFormat().toString());
        builder.append("/");
        builder.append(target.getFileName());
        builder.append(target.getFormat().toExtension());

        out = builder.toString();
        return out;
    }


    @Override
    protected String getCopyrightText()
    {
        if(mCopyrightInfos == null)
        {
            return null;
        }

        NokiaMapInfo target =
                (NokiaMapInfo)super.target;

        if(target == null)
        {
            return null;
        }

        // Entries are stored per scheme type, so switching scheme changes the label source without
        // a new download.
        NokiaMapsCopyrightInfo copyrightInfo =
                mCopyrightInfos.get(target.getScheme().toType());

        ArrayList<NokiaMapCopyrightData> copyrightData =
                copyrightInfo.getList();
        String copyrightText = null;
        int size = copyrightData.size();
        String defaultText = null;
        for (int i = 0; i < size; i++)
        {
            NokiaMapCopyrightData data =
                    copyrightData.get(i);
            if (i == 0)
            {
                defaultText = data.getLabel();
            }

            boolean isInside =
                    isBoxes(data.getBoxes());
            // Both level bounds are inclusive, e.g. an entry with min 0 and max 8 matches level
            // 8.0 but not 8.5.
            if (isInside &&
                    data.getMinLevel() <= level &&
                    level <= data.getMaxLevel())
            {
                copyrightText = data.getLabel();
                break;
            }
        }

        if(copyrightText == null)
        {
            copyrightText = defaultText;
        }

        return copyrightText;
    }


    /**
     * Reports whether center lies inside any box, with edges counting as inside. Boxes treat top
     * as the larger and bottom as the smaller y value. A null list gives false.
     */
    private boolean isBoxes(ArrayList<DRect> rectArray)
    {
        boolean isInside = false;
        if(rectArray == null)
        {
            return false;
        }

        int size = rectArray.size();
        for(int i = 0; i < size; i++)
        {
            DRect rect = rectArray.get(i);
            if(center.x >= rect.left &&
                    center.x <= rect.right &&
                    center.y <= rect.top &&
                    center.y >= rect.bottom)
            {
                isInside = true;
                break;
            }
        }

        return isInside;
    }


    @Override
    void setCachePath(GeoAccessEnum.CachePath path) throws GAException
    {
        File cacheRootDirectory = new File(path.toString());
        if (cacheRootDirectory.exists())
        {
            this.path =	path;
            if(target != null)
            {
                if(online)
                {
                    readLocalRstSvrStd();
                    NokiaMapsCopyrightDownloaderTask downloader =
                            new NokiaMapsCopyrightDownloaderTask(getContext(), this);
                    // String.valueOf turns a null url into the text null rather than throwing.
                    StringBuilder builder = new StringBuilder(String.valueOf(target.url));
                    builder.append(getCopyrightOptionParameter());
                    String url = builder.toString();
                    // Runs asynchronously; its result is read in onResult.
                    downloader.execute(new String[]{url});
                }
                else
                {
                    readLocalFile();
                }
            }
        }
        else
        {
            // The first frame of a fresh stack trace identifies this method for the exception
            // report.
            StackTraceElement ste =
                    new Throwable().getStackTrace()[0];
            GAExceptionManager exceptionManager =
                    GAExceptionManager.getInstance();
            exceptionManager.throwGAException(
                    ste,
                    new String[]{"path"},
                    1400502);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onResult(BaseAsyncTask<?, ?, ?> task)
    {
        // A task that finishes after the map was destroyed must not touch its state.
        if(isDestroyed())
        {
            return;
        }

        NokiaMapsCopyrightDownloaderTask copyrightDownloaderTask =
                (NokiaMapsCopyrightDownloaderTask)task;
        HashMap<String, NokiaMapsCopyrightInfo> result =
                copyrightDownloaderTask.getResult();
        try
        {

            if(result != null)
            {
                mCopyrightInfos = result;

                StringBuilder builder = new StringBuilder(String.valueOf(getSavePath()));
                builder.append(COPYRIGHT_FILE_PATH);
                String path = builder.toString();
                File file = new File(path);
                if(!file.exists())
                {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                ObjectOutputStream output =
                        new ObjectOutputStream(new FileOutputStream(file));
                output.writeObject(result);
                output.flush();
                output.close();
            }

            isReady = true;
            // When the download produced a result, mCopyrightInfos is already set, so
            // readLocalCopyrightFile skips the file and falls through to invalidate.
            readLocalFile();
            setMapExtent();
            refresh();
            if (listener != null)
            {
                listener.onReadyState(this);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Ensures mesh.db exists in the save directory, copying it from the class-loader resource
     * assets/mesh.db on first use. It then opens the database with getReadableDatabase and builds
     * a new MapObject from it and the generated XML. The new object is assigned before the
     * previous one is destroyed, so mapObject never refers to a destroyed object. Any failure is
     * wrapped in a GAException.
     */
    private void readLocalRstSvrStd() throws GAException
    {
        String savePath = getSavePath();

        try
        {
            String filePath =
                    String.format("%smesh.db", savePath);
            File meshFile = new File(filePath);
            if(!meshFile.exists())
            {
                // copy the bundled mesh database into the cache directory
                meshFile.getParentFile().mkdirs();
                meshFile.createNewFile();
                String assetName =
                        "assets/mesh.db";
                ClassLoader loader =
                        getClass().getClassLoader();
                InputStream inputStream =
                        loader.getResourceAsStream(assetName);
                BufferedInputStream input =
                        new BufferedInputStream(inputStream);

                // If the resource is missing, the empty file just created is deleted, so the copy
                // is tried again on the next call.
                if(inputStream != null)
                {
                    FileOutputStream output =
                            new FileOutputStream(meshFile);
                    BufferedOutputStream out =
                            new BufferedOutputStream(output);
                    int count = 0;
                    byte[] bytes = new byte[4096];
                    // Copies in 4096-byte chunks until read returns -1.
                    while(true)
                    {
                        count = input.read(bytes);
                        if(count == -1)
                        {
                            break;
                        }
                        out.write(bytes, 0, count);
                    }

                    out.flush();
                    out.close();

                    input.close();
                }
                else
                {
                    meshFile.delete();
                }
            }

            DatabaseOpenHelper helper =
                    new DatabaseOpenHelper(getContext(), filePath);
            SQLiteDatabase database = helper.getReadableDatabase();

            String xml = createRstSvrStdXML();
            XmlDocument document = new XmlDocument(xml);
            MapObject previousObject = mapObject;
            mapObject = new MapObject(database, document);
            if (previousObject != null) previousObject.destroy();
        }
        catch (Exception e)
        {
            throw new GAException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void readLocalCopyrightFile() throws GAException
    {
        StringBuilder builder = new StringBuilder(String.valueOf(getSavePath()));
        builder.append(COPYRIGHT_FILE_PATH);
        String path = builder.toString();

        File file = new File(path);
        if(file.exists() && mCopyrightInfos == null)
        {
            try
            {
                ObjectInputStream input =
                        new ObjectInputStream(new FileInputStream(file));
                mCopyrightInfos =
                        (HashMap<String, NokiaMapsCopyrightInfo>)input.readObject();
                return;
            }
            catch(Exception e)
            {
                throw new GAException(e);
            }
        }

        invalidate();
    }

    /**
     * Writes the map description that MapObject consumes: a galay root holding millimetres per
     * pixel, the raster format extension, the raster pixel size, the EPSG code 4326 as geodetic
     * system, the projection name and the raster file name, all taken from the current target.
     * Errors are printed and null is returned.
     */
    private String createRstSvrStdXML()
    {
        NokiaMapInfo target = (NokiaMapInfo)super.target;
        String xml = null;
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();

        try
        {
            serializer.setOutput(writer);
            serializer.startTag("", "galay");
            serializer.attribute("", "value", "0000000000000000");

            serializer.startTag("", "mmperpixel");
            serializer.text(String.valueOf(0.25));
            serializer.endTag("", "mmperpixel");

            serializer.startTag("", "rasterformat");
            serializer.text(target.getFormat().toExtension());
            serializer.endTag("", "rasterformat");

            serializer.startTag("", "rasterpixelsize");
            serializer.text(target.getResolution().toString());
            serializer.endTag("", "rasterpixelsize");

            String epsgCode = "4326";
            serializer.startTag("", "geodetic");
            serializer.text(epsgCode);
            serializer.endTag("", "geodetic");

            String projection = "NOKIA";
            serializer.startTag("", "projection");
            serializer.text(projection);
            serializer.endTag("", "projection");

            serializer.startTag("", "rasterfilename");
            serializer.text(target.getFileName());
            serializer.endTag("", "rasterfilename");

            serializer.endTag("", "galay");

            serializer.flush();

            writer.close();
            xml = writer.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        return xml;
    }
}
