/*
 * Static helpers for geometry on point arrays and for byte copying to disk. Distances come from
 * Android's geodesic calculation, and areas come from projecting each point with
 * CoordinateConverter.bl2xy and applying the shoelace formula. The stream and zip methods copy in
 * 8192-byte chunks. The methods share no state and can be called in any order.
 */
package caldavo.devcomponent.ga_android.utility;

import android.location.Location;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * GeoAccess 工具类
 * 
 */
public class GAUtil
{
	/**
	 * GeoAccess Android 版本号
	 */
	public static final String GeoAccess_Version = "3.0.0";

	/**
	 * 算出距离
	 * 
	 * @param points
	 *            坐标点
	 * @return 距离
	 */
	public static double calcDistance(DPoint[] points)
	{
		double len = 0.0;

		// A null array or one with fewer than two points returns 0.0.
		if (points != null && 1 < points.length)
		{
			float[] res = new float[1];
			for (int i = 0; i < points.length - 1; i++)
			{

				// distanceBetween takes latitude first, so y is latitude and x is longitude; the
				// segment length in meters lands in res[0].
				Location.distanceBetween(points[i].y,
						points[i].x, points[i + 1].y, points[i + 1].x, res);
				len += res[0];
			}
		}

		return len;
	}

	/**
	 * 计算面面积
	 * 
	 * @param points
	 *            坐标点
	 * @param zone
	 *            平面直角坐标系系带号
	 * @param geodeticDatum
	 *            椭球定位
	 * @return 面积
	 */
	public static double calcArea(DPoint[] points, int zone,
			GeoAccessEnum.GeodeticDatum geodeticDatum)
	{
		double x0, y0, x1, y1, tempx = 0.0, tempy = 0.0, area = 0.0;

		// Fewer than three points enclose no surface, so the result is 0.0.
		if (points == null || 2 >= points.length)
		{
			return area;
		}

		int count = points.length;
		// 先将bl坐标转换成xy坐标，以最后一点为基准点
		DPoint point = CoordinateConverter.bl2xy(points[count - 1], zone,
				geodeticDatum);
		// Every point is taken relative to the last point. tempx and tempy start at 0, which is
		// that last point, so the first iteration pairs it with point 0 and closes the ring.
		x0 = point.x;
		y0 = point.y;

		for (int i = 0; i < count; i++)
		{
			point = CoordinateConverter.bl2xy(points[i], zone, geodeticDatum);
			x1 = point.x - x0;
			y1 = point.y - y0;
			// This is the trapezoid form of the shoelace formula, (x_prev + x_i) * (y_prev - y_i).
			// The sign of the sum depends on winding order, so the absolute value is returned.
			area = area + (tempx + x1) * (tempy - y1);
			tempx = x1;
			tempy = y1;
		}
		area /= 2.0;

		return Math.abs(area);
	}

	/**
	 * 存储inputStream到磁盘
	 * 
	 * @param pathname
	 * @param in
	 */
	public static void save(String pathname, InputStream in)
	{
		try
		{
			File f = new File(pathname);
			// Missing parent directories are created before the file.
			f.getParentFile().mkdirs();
			f.createNewFile();

			BufferedInputStream inStream = new BufferedInputStream(in);
			FileOutputStream out = new FileOutputStream(f);
			BufferedOutputStream outStream = new BufferedOutputStream(out);
			byte[] temp = new byte[8192];
			int len;

			// Both streams are closed even if a read or write fails, the output stream first so
			// its buffered bytes are written. Any failure is only printed, so callers cannot
			// detect it.
			try
			{
				while (true)
				{
					len = in.read(temp);
					if (len < 0)
					{
						break;
					}
					outStream.write(temp, 0, len);
				}
			}
			finally
			{
				try
				{
					outStream.close();
				}
				finally
				{
					inStream.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * InputStream 转成 OutputStream
	 * 
	 * @param in
	 * @param out
	 */
	public static void inputStream2OutputSteram(InputStream in,
			OutputStream out) throws IOException
	{
		// out is neither flushed nor closed here. A read or write failure is passed on to the
		// caller.
		try
		{
			BufferedInputStream inStream = new BufferedInputStream(in);
			byte[] temp = new byte[8192];
			int len;

			while (true)
			{
				len = in.read(temp);
				if (len < 0)
				{
					break;
				}
				out.write(temp, 0, len);
			}

			inStream.close();
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Zip 解压缩
	 * 
	 * @param zipFileString
	 *            解压缩文件名
	 * @param outPathString
	 *            解压缩出力目录
	 */
	public static void unzip(String zipFileString, String outPathString) throws IOException
	{
		int BUFFER = 8192;
		byte[] buf = new byte[BUFFER];
		ZipInputStream inZip = null;

		try
		{
			inZip = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipFileString)));
			ZipEntry zipEntry;
			// 解压缩出力目录的规范路径，用于防止条目跳出该目录
			String outCanonical = new File(String.valueOf(outPathString))
					.getCanonicalPath();

			while ((zipEntry = inZip.getNextEntry()) != null)
			{
				try
				{
					String szName;
					szName = zipEntry.getName();

					if (zipEntry.isDirectory())
					{
						// Directory entries are skipped. Their directories are created when a file
						// inside them is written.
						continue;
					}
					else
					{
						// The entry name is appended directly, so outPathString needs its own
						// trailing separator.
						final File file = new File(outPathString + szName);

						// Entries that resolve outside the output directory are silently skipped.
						// The separator is appended so that a sibling such as "out2" does not
						// match the prefix "out".
						if (!file.getCanonicalPath().startsWith(
								outCanonical.endsWith(File.separator) ? outCanonical
										: outCanonical + File.separator))
						{
							continue;
						}

						File dir = new File(file.getParent());

						if (!dir.exists())
						{
							dir.mkdirs();
						}

						FileOutputStream out = new FileOutputStream(file);
						BufferedOutputStream BOut = new BufferedOutputStream(
								out, BUFFER);

						try
						{
							int readLen;
							// Here read returns -1 at the end of the current entry, not the end of
							// the archive.
							while ((readLen = inZip.read(buf, 0, BUFFER)) != -1)
							{
								BOut.write(buf, 0, readLen);
							}
						}
						finally
						{
							BOut.close();
						}
					}
				}
				catch (Exception e)
				{
					// A corrupt entry or a failed write is passed on, so no partial
					// extraction counts as success.
					throw e;
				}
			}

			inZip.close();

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// The stream is closed again on the failure path, and close errors are ignored.
			if (inZip != null)
			{
				try
				{
					inZip.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
