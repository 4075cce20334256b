/*
 * Draws a tiled map in a Mercator-style pixel space, where the whole map at a fractional zoom
 * level spans 256·2^level pixels on a side. setScale derives that level from the scale, and the
 * level then drives the view extent, the point conversions, tile selection and drawing.
 * createTileList picks the rows and columns covering the view and fills the tile caches
 * nearest-to-center first. onDraw paints the cached bitmaps shifted by contentOffset and asks the
 * caches for tiles still missing. onResult stores downloaded map metadata, reloads it and resets
 * scale and extent before telling the listener the map is ready.
 */
package caldavo.devcomponent.ga_android.tile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.CoordinateConverter;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.GAUtil;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;

public class Mercator extends PFM {
    private static final double MERCATOR_OFFSET = 268435456.0;
    private static final double MERCATOR_RADIUS = 8.544565944705395E07;
    /**
     * Fractional zoom level kept in step with scale by setScale; every pixel-space calculation
     * below reads it.
     */
    protected double level = 0.0;
    /**
     * Pixel bounds of the full raster, set in onResult; null until the first metadata result
     * arrives.
     */
    Rect original = null;

    Mercator(Context context, GAMapViewInfo info) {
        super(context, info);
    }

    /**
     * Rejected scales leave both scale and level untouched; level is refreshed right after scale
     * so the two never disagree.
     */
    void setScale(double scale) {
        if(this.scaleValidate(scale)) {
            this.scale = scale;
            this.level = this.getLevel();
        }

    }

    /**
     * Centers a view-sized rectangle on the center's pixel position at the current level. Example:
     * level 2 gives a 1024×1024 content size, and a center at (512,512) in a 400×300 view gives
     * left 312, top 362, right 712, bottom 662. If bl2gm returns null, nothing is updated.
     */
    protected void setMapExtent() {
        Point point = CoordinateConverter.bl2gm(this.getCenter(), this.level);
        if(point != null) {
            this.rect.left = (int)Math.round((double)point.x - (double)this.getWidth() / 2.0D);
            this.rect.top = (int)Math.round((double)point.y - (double)this.getHeight() / 2.0D);
            // Right and bottom are built from the already rounded left and top, so the rectangle
            // is exactly one view wide and tall.
            this.rect.right = Math.round((float)this.rect.left + this.getWidth());
            this.rect.bottom = Math.round((float)this.rect.top + this.getHeight());
            this.contentOffset.x = this.rect.left;
            this.contentOffset.y = this.rect.top;
            double size = 256.0D * Math.pow(2.0D, this.level);
            this.maxContentSize.width = (int)Math.round(size);
            this.maxContentSize.height = (int)Math.round(size);
        }

    }

    /**
     * Projects origin and location at the converted level and adds their pixel difference to the
     * view center, then undoes rotation and applies dev2transform. Example: no rotation, a
     * 400-wide view and a location 30 pixels right of origin gives x = 230 before dev2transform. A
     * null origin yields null; a null location goes to the superclass.
     */
    protected Point virtualL2D(double scale, DPoint origin, DPoint location, boolean flag) throws GAException {
        Point result;
        if(location != null) {
            if(origin != null) {
                scale = this.convertLevel(scale);
                Point originPoint = CoordinateConverter.bl2gm(origin, scale);
                Point locationPoint = CoordinateConverter.bl2gm(location, scale);
                result = this.dev2transform(this.getRotatePoint((int)((double)this.getWidth() / 2.0D + (double)(locationPoint.x - originPoint.x)), (int)((double)this.getHeight() / 2.0D + (double)(locationPoint.y - originPoint.y)), -this.rotate, location.y < this.center.y));
            } else {
                result = null;
            }
        } else {
            result = super.virtualL2D(scale, origin, location, flag);
        }

        return result;
    }

    /**
     * Inverse of virtualL2D: the view point is rotated by +rotate and passed through
     * transform2dev, its offset from the view center is added to the origin's projected pixel, and
     * gm2bl turns the sum back into a location.
     */
    protected DPoint virtualD2L(double scale, DPoint origin, Point devicePoint, boolean flag) throws GAException {
        DPoint result;
        if(devicePoint != null) {
            Point rotated = this.transform2dev(this.getRotatePoint(devicePoint.x, devicePoint.y, this.rotate, (double)this.getHeight() / 2.0D < (double)devicePoint.y));
            scale = this.convertLevel(scale);
            Point gmPoint = CoordinateConverter.bl2gm(origin, scale);
            if(gmPoint != null) {
                // The int casts truncate toward zero, so sub-pixel offsets are dropped.
                gmPoint.x = (int)(gmPoint.x + (rotated.x - this.getWidth() / 2.0D));
                gmPoint.y = (int)(gmPoint.y + (rotated.y - this.getHeight() / 2.0D));
                result = CoordinateConverter.gm2bl(gmPoint, scale);
            } else {
                result = null;
            }
        } else {
            result = super.virtualD2L(scale, origin, devicePoint, flag);
        }

        return result;
    }

    /**
     * Turns left and right into pixel x values with the same formula as the class constants
     * (x·radius·π/180 + offset), halves their distance and passes four fifths of it as the scale.
     * Example: a half width of 1000 pixels gives a scale of 800, centered on the extent.
     */
    void setExtent(DRect extent) throws GAException {
        if(extent != null) {
            double left = Math.round(extent.left * 8.544565944705395E7D * 3.141592653589793D / 180.0D + 268435456.0D);
            double halfWidth = (Math.round(extent.right * 8.544565944705395E7D * 3.141592653589793D / 180.0D + 268435456.0D) - left) / 2.0D;
            this.setCenterWithScale(extent.getCenter(), halfWidth - halfWidth / 5.0D);
        } else {
            super.setExtent(extent);
        }

    }

    /**
     * Synchronized against other synchronized members of this view. While zooming, only the
     * superclass drawing runs.
     */
    protected synchronized void onDraw(Canvas canvas) {
        try {
            if(this.zooming) {
                super.onDraw(canvas);
                return;
            }

            if(this.mapObject != null) {
                if(this.labelDBDraw) {
                    this.createTileList(false);
                }

                // Tiles go to birdViewCanvas when one exists, but labels and transformDraw still
                // use the passed canvas.
                Canvas drawCanvas = this.birdViewCanvas != null?this.birdViewCanvas:canvas;
                drawCanvas.drawColor(-3355444);
                drawCanvas.drawPaint(this.paint);
                if(this.zoomBitmap != null) {
                    drawCanvas.drawBitmap(this.zoomBitmap, this.zoomMatrix, this.paint);
                }

                drawCanvas.save();
                if(this.rotate != 0.0F) {
                    drawCanvas.rotate(this.rotate, (float)((double)this.getWidth() / 2.0D), (float)((double)this.getHeight() / 2.0D));
                }

                int offsetX = this.contentOffset.x;
                int offsetY = this.contentOffset.y;
                boolean allLoaded = true;
                // rect is rebuilt from contentOffset so it matches the pixels about to be drawn.
                this.rect.left = this.contentOffset.x;
                this.rect.top = this.contentOffset.y;
                this.rect.right = this.rect.left + this.getWidth();
                this.rect.bottom = this.rect.top + this.getHeight();
                int rasterPixelWidth = this.mapObject.getRasterPixelWidth();

                // pass 0 draws the rough cache, pass 1 the regular tile cache
                for(int pass = 0; pass < 2; ++pass) {
                    TileCache cache = this.tileCache;
                    // On-screen tile size at a fractional level: raster width times 2^(level −
                    // round(level)). Example: width 256 at level 2.3 gives about 315.2; at level
                    // 2.6 it rounds to 3 and gives about 194.0.
                    double tileSize = (double)rasterPixelWidth / (Math.pow(2.0D, (double)Math.round(this.level)) * 256.0D / (Math.pow(2.0D, this.level) * 256.0D));
                    if(pass == 0) {
                        if(!this.isRoughCache) {
                            continue;
                        }

                        cache = this.roughCache;
                        // Rough tiles come from a scale two steps coarser, so each covers four
                        // times the width.
                        tileSize *= 4.0D;
                        // The rough pass is skipped unless the view is at least 1.5 levels finer
                        // than the rough tiles. An empty rough cache makes get(0) throw, which
                        // ends up in the generic catch below.
                        if(this.level - this.roughCache.cache.get(0).level < 1.5D) {
                            continue;
                        }
                    }

                    Iterator iterator = cache.cache.iterator();

                    while(true) {
                        while(iterator.hasNext()) {
                            Tile tile = (Tile)iterator.next();
                            BitmapDrawable tileImage = tile.tileImage;
                            if(tileImage != null) {
                                this.rectTile.left = (int)Math.round((double)tile.column * tileSize);
                                this.rectTile.top = (int)Math.round((double)tile.row * tileSize);
                                this.rectTile.right = (int)Math.round((double)this.rectTile.left + tileSize);
                                this.rectTile.bottom = (int)Math.round((double)this.rectTile.top + tileSize);
                                // Recomputes the left and top edges exactly as the previous
                                // column's or row's right and bottom edges, so neighbours share an
                                // edge with no gap. Example: tileSize 315.2 and column 3 gives
                                // left 946 directly, but the previous tile's right edge is
                                // round(630 + 315.2) = 945, so left becomes 945.
                                int left = (int)Math.round((double)((int)Math.round((double)(tile.column - 1) * tileSize)) + tileSize);
                                int top = (int)Math.round((double)((int)Math.round((double)(tile.row - 1) * tileSize)) + tileSize);
                                if(this.rectTile.left != left) {
                                    this.rectTile.left = left;
                                }

                                if(this.rectTile.top != top) {
                                    this.rectTile.top = top;
                                }

                                // Shifts from map pixel space into view space.
                                this.rectTile.offset(-offsetX, -offsetY);
                                tileImage.setBounds(this.rectTile);
                                tileImage.draw(drawCanvas);
                            } else if(tile.getResponseType() == Tile.ResponseType.Still) {
                                allLoaded = false;
                            }
                        }

                        // Runs once for each pass that is not skipped; the surrounding loop always
                        // breaks after one round.
                        this.transformDraw(canvas);
                        break;
                    }
                }

                drawCanvas.restore();
                this.labelDraw(canvas, allLoaded);
                // Missing tiles are requested only after the frame is drawn, rough cache first.
                if(!allLoaded) {
                    if(this.isRoughCache) {
                        this.roughCache.request();
                    }

                    this.tileCache.request();
                }
            }
        } catch (InterruptedException e) {
            ;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With makeMemory true, only pass 0 runs, so only the rough cache is filled, and nothing
     * happens unless isRoughCache is set. With false, the regular cache is filled too. mapObject
     * must be non-null.
     */
    protected void createTileList(boolean makeMemory) {
        int offsetX = this.contentOffset.x;
        int offsetY = this.contentOffset.y;
        int rasterPixelWidth = this.mapObject.getRasterPixelWidth();
        String savePath = this.getSavePath();
        int passCount = makeMemory?1:2;

        for(int pass = 0; pass < passCount; ++pass) {
            int width = this.getWidth();
            int height = this.getHeight();
            TileCache cache = this.tileCache;
            MapScale mapScale = this.mapObject.getLevel(this.level);
            this.rect.left = offsetX;
            this.rect.top = offsetY;
            // Same tile-size formula as onDraw, so the chosen ranges match what gets drawn.
            double tileSize = (double)rasterPixelWidth / (Math.pow(2.0D, (double)Math.round(this.level)) * 256.0D / (Math.pow(2.0D, this.level) * 256.0D));
            if(pass == 0) {
                if(!this.isRoughCache) {
                    continue;
                }

                // the rough cache uses tiles two scale levels coarser
                int roughIndex = this.mapObject.scaleLevel.indexOf(mapScale) - 2;
                // Clamped so maps with fewer than three levels use the first entry; this also
                // covers indexOf returning −1.
                if(roughIndex < 0) {
                    roughIndex = 0;
                }

                mapScale = this.mapObject.scaleLevel.get(roughIndex);
                cache = this.roughCache;
                tileSize *= 4.0D;
            }

            this.rect.right = this.rect.left + width;
            this.rect.bottom = this.rect.top + height;
            // Subtracting 1 keeps a view edge lying exactly on a tile boundary from adding an
            // extra column or row. Example: left 0, right 630, tileSize 315 gives columns 0 and 1.
            int minColumn = (int)Math.floor((double)this.rect.left / tileSize);
            int maxColumn = (int)Math.floor((double)(this.rect.right - 1) / tileSize);
            int minRow = (int)Math.floor((double)this.rect.top / tileSize);
            int maxRow = (int)Math.floor((double)(this.rect.bottom - 1) / tileSize);
            // When rotated, the range covers a circle with a radius of half the view diagonal (250
            // for 400×300), so every angle stays covered. These casts truncate toward zero rather
            // than flooring.
            if(this.rotate != 0.0F) {
                int centerX = this.rect.left + (this.rect.right - this.rect.left) / 2;
                int centerY = this.rect.top + (this.rect.bottom - this.rect.top) / 2;
                double radius = Math.sqrt(Math.pow((double)this.getWidth(), 2.0D) + Math.pow((double)this.getHeight(), 2.0D)) / 2.0D;
                minColumn = (int)(((double)centerX - radius) / tileSize);
                maxColumn = (int)(((double)centerX + radius) / tileSize);
                minRow = (int)(((double)centerY - radius) / tileSize);
                maxRow = (int)(((double)centerY + radius) / tileSize);
            }

            // tiles is rebuilt on each pass, and sortByRequestOrder reads it, so after the loop it
            // holds the last pass's tiles.
            this.tiles.clear();
            int tileLevel = mapScale.getLevel();

            for(int row = minRow; row <= maxRow; ++row) {
                for(int column = minColumn; column <= maxColumn; ++column) {
                    String directoryPath = this.getDirectoryPath(tileLevel, row, column);
                    // Every tile handed out is reset with the current path, URL and online flag,
                    // and its ignore flag is cleared.
                    Tile tile = cache.get(tileLevel, row, column);
                    tile.ignore = false;
                    tile.directoryPath = directoryPath;
                    tile.saveRootPath = savePath;
                    tile.url = this.target.url;
                    tile.online = this.online;
                    this.tiles.add(tile);
                }
            }

            Object[] sorted = this.sortByRequestOrder(tileSize);
            // Tiles are put farthest first, so the tile nearest the center is put last.
            for(int i = sorted.length - 1; i >= 0; --i) {
                cache.put((Tile)sorted[i]);
            }

            // Given the full current list, so the cache can compare its contents against what the
            // view now needs.
            cache.removeNotExist(this.tiles);
        }

    }

    /**
     * Uses the regular (non-rough) tile size, matching createTileList's second pass.
     */
    protected Object[] sortByRequestOrder() {
        double ratio = Math.pow(2.0D, (double)Math.round(this.level)) * 256.0D / (Math.pow(2.0D, this.level) * 256.0D);
        return this.sortByRequestOrder((double)this.mapObject.getRasterPixelWidth() / ratio);
    }

    /**
     * Orders tiles by the distance from each tile's pixel center, round(index·size) + size/2, to
     * the view center at the current level. Example: size 256 and center (600,300) put tile column
     * 2, row 1 (center 640,384, about 93 away) before column 1, row 1 (about 232 away).
     */
    protected Object[] sortByRequestOrder(final double tileResize) {
        final Point gmCenter = CoordinateConverter.bl2gm(this.center, this.level);
        Object[] sorted = this.tiles.toArray();
        // tiles closest to the map center come first
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object first, Object second) {
                Tile tile = (Tile)first;
                double x1 = (double)Math.round((double)tile.column * tileResize) + tileResize / 2.0D;
                double y1 = (double)Math.round((double)tile.row * tileResize) + tileResize / 2.0D;
                Tile other = (Tile)second;
                double x2 = (double)Math.round((double)other.column * tileResize) + tileResize / 2.0D;
                double y2 = (double)Math.round((double)other.row * tileResize) + tileResize / 2.0D;
                double distance1 = Math.sqrt(Math.pow((double)gmCenter.x - x1, 2.0D) + Math.pow((double)gmCenter.y - y1, 2.0D));
                double distance2 = Math.sqrt(Math.pow((double)gmCenter.x - x2, 2.0D) + Math.pow((double)gmCenter.y - y2, 2.0D));
                return Double.compare(distance1, distance2);
            }
        });
        return sorted;
    }

    // builds a quadtree path: one digit (row bit * 2 + column bit) per level
    protected String getDirectoryPath(int tileLevel, int row, int column) {
        // Digits are collected from the deepest level up, so the array needs one slot per level;
        // tileLevel must not exceed scaleLevel.size() − 1.
        int[] digits = new int[this.mapObject.scaleLevel.size() - 1];
        int index = 0;

        int remaining;
        for(remaining = tileLevel; remaining > 0; --remaining) {
            int columnBit = column % 2;
            int rowBit = row % 2;
            column /= 2;
            row /= 2;
            digits[index] = rowBit * 2 + columnBit;
            ++index;
        }

        StringBuilder builder = this.getBuilder();

        // Digits are emitted in reverse so the path runs from the top level down. Example: level
        // 2, row 1, column 2 gives digits [2,1] and the path "1/2/name.format". Level 0 yields
        // just "/name.format".
        for(remaining = tileLevel - 1; remaining >= 0; --remaining) {
            if(remaining < tileLevel - 1) {
                builder.append("/");
            }
            builder.append(digits[remaining]);
        }

        builder.append("/");
        builder.append(this.mapObject.getFileName());
        builder.append(".");
        builder.append(this.mapObject.getRasterFormat());
        return builder.toString();
    }

    /**
     * Does nothing after destroy or for a null result. The text is saved as xmlFile under the save
     * path using the platform default charset, then reloaded. setScale is reapplied so level
     * reflects the new map data, and the extent, refresh and original bounds follow. Any exception
     * is printed, and the listener is then not notified.
     */
    public void onResult(BaseAsyncTask<?, ?, ?> task) {
        if(!this.isDestroyed()) {
            String result = (String)task.getResult();
            if(result != null) {
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes());
                    GAUtil.save(String.format("%s%s", new Object[]{this.getSavePath(), this.xmlFile}), stream);
                    this.readLocalFile();
                    this.setScale(this.scale);
                    this.setMapExtent();
                    this.refresh();
                    if(this.original == null) {
                        this.original = new Rect();
                    }

                    this.original.left = 0;
                    this.original.top = 0;
                    this.original.right = this.mapObject.getRasterPixelWidth();
                    this.original.bottom = this.mapObject.getRasterPixelHeight();
                    if(this.listener != null) {
                        this.listener.onReadyState(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Fixed code, independent of the loaded map data.
     */
    public int getSrid() {
        return 900913;
    }
}
