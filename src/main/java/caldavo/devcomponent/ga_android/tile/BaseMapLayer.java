/*
 * Draws a point-feature layer configured from XML and caches what it drew. The first draw looks up
 * the table, the coordinate fields and the database path in gaManagementDB. Each later draw
 * queries only rows inside the clip rectangle that are not already cached, runs the renderers and
 * the label renderer over the cursor, and appends the new entries. drawToCache repaints the cached
 * entries without querying. The feature database is opened for each query and closed again. Layers
 * sort by order.
 */
package caldavo.devcomponent.ga_android.tile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import caldavo.devcomponent.ga_android.application.FeatureLayer;
import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.label.LabelBase;
import caldavo.devcomponent.ga_android.rendering.RendererBase;
import caldavo.devcomponent.ga_android.symbol.PointSymbol;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.DatabaseOpenHelper;
import caldavo.devcomponent.ga_android.utility.GeoAccessEnum;
import caldavo.devcomponent.ga_android.utility.XmlNode;

public class BaseMapLayer extends FeatureLayer implements Comparable<BaseMapLayer>, Destroyable {
	private static final long serialVersionUID = -9054662273198561761L;

	/**
	 * Read from the ORDER element; compareTo sorts layers in ascending order of this value.
	 */
	int order = 0;
	/**
	 * Entries drawn earlier, each with its ROWID (id), its map position (x, y) and the symbol or
	 * label object; kept across calls so rows are not queried twice.
	 */
	private ArrayList<SymbolCache> symbolCache = new ArrayList<SymbolCache>();
	private ArrayList<LabelCache> labelCache = new ArrayList<LabelCache>();

	SQLiteDatabase gaManagementDB = null;
	private SQLiteDatabase featureDB = null;
	/**
	 * Stays null until the management lookup succeeds, so the lookup runs again on each draw until
	 * then.
	 */
	private String dbPath = null;

	BaseMapLayer() {
		super();
	}

	BaseMapLayer(XmlNode node) throws GAException {
		super(node);
	}

	@Override
	public void deserialize(XmlNode node) throws GAException {
		super.deserialize(node);
		// Tags match case-insensitively, and unknown tags are ignored; a non-integer ORDER makes
		// parseInt throw NumberFormatException.
		for (XmlNode child : node.getChildNodes()) {
			String name = child.getTagName().toUpperCase();
			if (name.equals("FILENAME")) {
				this.dataSourceName = child.innerText;
			}
			else if (name.equals("ORDER")) {
				this.order = Integer.parseInt(child.innerText);
			}
		}
	}

	/**
	 * Repaints only cached entries whose stored position lies inside clip, converting each with
	 * map.L2D; any exception is printed and swallowed.
	 */
	public void drawToCache(Canvas canvas, BaseMap map, DRect clip) {
		try {
			if ( ! this.visible)
				return;

			double scale = map.getScale();
			// Drawing happens only while maxScale <= scale <= minScale. Outside that range the
			// method returns, so nothing is drawn.
			if (this.maxScale > scale || scale > this.minScale)
				return;

			Point p = null;
			PointSymbol ss = null;
			LabelBase ls = null;
			SymbolCache sc = null;
			LabelCache lc = null;

			int symCount = this.symbolCache.size();
			int lblCount = this.labelCache.size();
			for (int i = symCount - 1; i >= 0; i--) {
				sc = this.symbolCache.get(i);
				ss = (PointSymbol)sc.object;
				if (ss == null || ! clip.contains(sc.x, sc.y))
					continue;

				ss.drawStyle(canvas, map.L2D(new DPoint(sc.x, sc.y)));
			}

			for (int i = lblCount - 1; i >= 0; i--) {
				lc = this.labelCache.get(i);
				ls = (LabelBase)lc.object;
				if (ls == null || ! clip.contains(lc.x, lc.y))
					continue;

				p = map.L2D(new DPoint(lc.x, lc.y));
				String s = lc.text;
				ls.drawToCanvas(canvas, p.x, p.y, s);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the layer is skipped or nothing new was drawn, and false after a
	 * non-interrupt error; InterruptedException propagates so a caller can cancel.
	 */
	public boolean draw(Canvas canvas, BaseMap map, DRect clip) throws InterruptedException {
		boolean ret = true;
		if (this.geometryType != GeoAccessEnum.GeometryType.Point || ! this.visible)
			return ret;

		double scale = map.getScale();
		try {
			if (this.maxScale > scale || scale > this.minScale) {
				// Cached entries are dropped once the scale leaves the range, so they are not
				// repainted later.
				clearCache();
				return ret;
			}

			if (this.dbPath == null && this.gaManagementDB != null) {
				// Thread.interrupted also clears the flag, so cancellation is reported once, by
				// the exception.
				if (Thread.interrupted())
					throw new InterruptedException();

				Cursor c = null;
				try {

				// The ga_datasource row supplies the geometry field, the table and a connection
				// id, and the ga_connection row with that id supplies DataDefinition, which is
				// used as the database path. If no row matches, nothing is set.
				String sql = String.format("SELECT * FROM %s WHERE Name = ?", "ga_datasource");
				c = this.gaManagementDB.rawQuery(sql, new String[] { String.valueOf(this.dataSourceName) });
				c.moveToFirst();
				if (c.getCount() > 0) {
					this.fieldName = c.getString(c.getColumnIndex("GeometryField"));
					int connectionId = c.getInt(c.getColumnIndex("DataConnectionId"));
					this.tableName = c.getString(c.getColumnIndex("GeomName"));

					c.close();

					sql = String.format("SELECT * FROM %s WHERE Id = %d", "ga_connection", connectionId);
					c = this.gaManagementDB.rawQuery(sql, null);
					c.moveToFirst();
					this.dbPath = c.getString(c.getColumnIndex("DataDefinition"));

					c.close();
				}
				}
				finally {
					if (c != null)
						c.close();
				}
			}

			if (this.fieldName == null) {
				return ret;
			}

			String fid = null;
			StringBuilder sb = getBuilder();
			sb.append("SELECT ROWID, * FROM ");
			sb.append(this.tableName);

			// fieldName is read as an "X,Y" column pair; the bounding WHERE clause and fid are
			// built only when there are at least two names.
			String[] fields = this.fieldName.split(",");
			if (1 < fields.length) {
				String fieldX = fields[0];
				String fieldY = fields[1];
				// Normalizes the clip so the bounds hold either way round; for example, top 50 and
				// bottom 10 give minY 10 and maxY 50.
				double minX = Math.min(clip.left, clip.right);
				double maxX = Math.max(clip.left, clip.right);
				double minY = Math.min(clip.top, clip.bottom);
				double maxY = Math.max(clip.top, clip.bottom);

				sb.append(" WHERE ");
				sb.append(fieldX);
				sb.append(" >= ");
				sb.append(minX);
				sb.append(" AND ");

				sb.append(fieldX);
				sb.append(" <= ");
				sb.append(maxX);
				sb.append(" AND ");

				sb.append(fieldY);
				sb.append(" >= ");
				sb.append(minY);
				sb.append(" AND ");

				sb.append(fieldY);
				sb.append(" <= ");
				sb.append(maxY);

				{
					// Drops cached entries now outside clip, destroying their symbols, so that
					// only visible entries are excluded from the query.
					int symCount = this.symbolCache.size();
					int lblCount = this.labelCache.size();

					for (int i = symCount - 1; i >= 0; i--) {
						SymbolCache sc = this.symbolCache.get(i);
						PointSymbol sym = (PointSymbol)sc.object;
						if (sym == null || ! clip.contains(sc.x, sc.y)) {
							if (sym != null)
								sym.destroy();
							this.symbolCache.remove(i);
						}
					}

					for (int i = lblCount - 1; i >= 0; i--) {
						LabelCache lc = this.labelCache.get(i);
						if (lc.object == null || ! clip.contains(lc.x, lc.y))
							this.labelCache.remove(i);
					}

					symCount = this.symbolCache.size();
					lblCount = this.labelCache.size();
					if (symCount > 0 || lblCount > 0) {
						// For example, symbol ids [5, 7] and label id [9] give " AND ROWID NOT IN
						// (7, 5, 9)"; the first check adds a comma after the last symbol only when
						// labels follow.
						sb.append(" AND ROWID NOT IN (");
						for (int i = symCount - 1; i >= 0; i--) {
							SymbolCache sc = this.symbolCache.get(i);
							sb.append(sc.id);
							if (i > 0 || (i == 0 && lblCount > 0))
								sb.append(", ");
						}

						for (int i = lblCount - 1; i >= 0; i--) {
							LabelCache lc = this.labelCache.get(i);
							sb.append(lc.id);
							if (i > 0)
								sb.append(", ");
						}
						sb.append(")");
					}
				}

				fid = sb.toString();
			}

			sb = null;

			Cursor c = null;
			if (this.geometryType == GeoAccessEnum.GeometryType.Point) {
				if (Thread.interrupted())
					throw new InterruptedException();

				// Releases any database left open before opening the one for this query.
				this.close(false);

				this.featureDB = new DatabaseOpenHelper(map.getContext(), this.dbPath).getReadableDatabase();
				c = this.featureDB.rawQuery(fid, null);
				try {

				if (c.getCount() == 0) {
					c.close();
					return ret;
				}

				ArrayList<SymbolCache> symList = new ArrayList<SymbolCache>();
				ArrayList<LabelCache> lblList = new ArrayList<LabelCache>();

				// The cursor is rewound before the renderers and again before the label renderer,
				// because each pass reads it from the first row.
				c.moveToFirst();
				for (RendererBase rend : this.renderers)
					rend.draw(canvas, map, c, this.fieldName, symList);

				c.moveToFirst();
				if (this.labelRenderer != null)
					this.labelRenderer.draw(canvas, map, this.geometryType, c, this.fieldName, lblList);

				for (SymbolCache sc : symList)
					this.symbolCache.add(sc);

				for (LabelCache lc : lblList)
					this.labelCache.add(lc);

				// True only when this query produced no new symbol and no new label.
				ret = (symList.size() == 0) && (lblList.size() == 0);

				c.close();
				}
				finally {
					c.close();
				}
			}
		}
		catch (InterruptedException e) {
			throw e;
		}
		catch (Exception e) {
			Log.v("DataSource = ", this.dataSourceName);
			e.printStackTrace();
			return false;
		}
		finally {
			// Runs on every exit path, so the feature database never stays open after draw.
			this.close(false);
		}
		return ret;
	}

	/**
	 * Destroys cached symbols from last to first, then drops all labels; a DestroyFailedException
	 * stops the loop and leaves the remaining entries cached.
	 */
	public void clearCache() {
		try {
			for (int i = this.symbolCache.size() - 1; i >= 0; i--) {
				PointSymbol ss = (PointSymbol)this.symbolCache.get(i).object;
				ss.destroy();
				this.symbolCache.remove(i);
			}
			this.labelCache.clear();
		}
		catch (DestroyFailedException e) {
			e.printStackTrace();
		}
	}

	public void close(boolean interrupted) {
		if (this.featureDB != null && this.featureDB.isOpen()) {
			this.featureDB.close();
		}
		this.featureDB = null;

		if (interrupted) {
			// When true, clears the current thread's interrupt status.
			Thread.interrupted();
		}
	}

	@Override
	public int compareTo(BaseMapLayer layer) {
		// Compares with relational operators rather than subtraction.
		return (this.order < layer.order) ? -1 : ((this.order == layer.order) ? 0 : 1);
	}

	@Override
	public void destroy() throws DestroyFailedException {
		this.clearCache();
		// Passes true, so destroying the layer also clears the calling thread's interrupt status.
		this.close(true);
	}

	@Override
	public boolean isDestroyed() {
		return false;
	}

}
