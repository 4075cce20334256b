/*
 * Holds the tile server settings for this map type on top of the base map info: scheme, image
 * format, tile resolution, credentials and the cache file name. Nokia reads these to build tile
 * URLs, query strings, cache paths and its map description, so changing one changes where tiles
 * are fetched from and stored.
 */
package caldavo.devcomponent.ga_android.tile;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;

public class NokiaMapInfo extends GAMapViewInfo
{
    /**
     * Last path segment of each cached tile file, before the format extension.
     */
    private static final String DEFAULT_FILE_NAME = "map";
    private GeoAccessEnum.NokiaSchemeType scheme;
    private GeoAccessEnum.NokiaFormatType format;
    private GeoAccessEnum.NokiaResolutionType resolution;
    private String appID;
    private String token;
    private String fileName;

    /**
     * Starts with the NORMAL_DAY scheme, PNG8 format, SIZE_256 resolution and the default file
     * name; only the token and app ID come from the caller.
     */
    public NokiaMapInfo(String url, String rootName, GeoAccessEnum.DirectoryType type,
                        String token, String appID) throws GAException
    {
        super(url, rootName, type);
        this.token = token;
        this.appID = appID;
        scheme = GeoAccessEnum.NokiaSchemeType.NORMAL_DAY;
        format = GeoAccessEnum.NokiaFormatType.PNG8;
        resolution = GeoAccessEnum.NokiaResolutionType.SIZE_256;
        fileName = DEFAULT_FILE_NAME;
    }

    public GeoAccessEnum.NokiaSchemeType getScheme()
    {
        return scheme;
    }
    public void setScheme(GeoAccessEnum.NokiaSchemeType scheme)
    {
        this.scheme = scheme;
    }
    public GeoAccessEnum.NokiaResolutionType getResolution()
    {
        return resolution;
    }
    public void setResolution(GeoAccessEnum.NokiaResolutionType resolution)
    {
        this.resolution = resolution;
    }
    public GeoAccessEnum.NokiaFormatType getFormat()
    {
        return format;
    }
    public void setFormat(GeoAccessEnum.NokiaFormatType format)
    {
        this.format = format;
    }
    public String getToken()
    {
        return token;
    }
    public void setToken(String token)
    {
        this.token = token;
    }
    public String getAppID()
    {
        return appID;
    }
    public void setAppID(String appID)
    {
        this.appID = appID;
    }
    public String getFileName()
    {
        return fileName;
    }
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Builds a new instance with the same URL, root, directory type, credentials and settings. If
     * the constructor throws, the error is printed and null is returned.
     */
    @Override
    NokiaMapInfo copy()
    {
        NokiaMapInfo target = null;

        try
        {
            target = new NokiaMapInfo(url, rootName, type, token, appID);
            target.setFormat(format);
            target.setResolution(resolution);
            target.setScheme(scheme);
            target.setFileName(fileName);

        }
        catch(GAException e)
        {
            e.printStackTrace();
        }

        return target;
    }
}
