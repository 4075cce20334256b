/*
 * Raster tile map view that converts coordinates itself for system number 0 and draws tiles from a
 * main cache and an optional rough cache. createTileList turns the viewport into column and row
 * ranges, fills each cache with the covering tiles and has sortByRequestOrder order them by
 * distance from the map center. onDraw paints rough tiles under the main ones and asks both caches
 * to request again while any tile still has no response. The rect field carries the viewport
 * between these methods, and sortScale hands each pass's scale to the sort.
 */
package caldavo.devcomponent.ga_android.tile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;

public class PFM extends BaseMap {

	// ラスタ地図サーバ設定ファイル
	private static final String FILE_NAME = "RstSvrStd.xml";
	
	// 著作権表記ファイル
	private static final String COPYRIGHT = "image/copyright/copyright_01.png";

	/**
	 * Viewport in content pixels, rewritten by onDraw and by each createTileList pass, and read by
	 * the sort comparator.
	 */
	protected Rect rect = new Rect();
	// 並び替え対象のタイルの縮尺
	private MapScale sortScale = null;
	boolean isFirst = true;
	long startTime;

	PFM(Context context, GAMapViewInfo info) {
		super(context, info);
		
		// ラスタ地図サーバ設定ファイル
		this.xmlFile = FILE_NAME;
		
		// 著作権表記ファイル
		this.copyrightPath = COPYRIGHT;
	}

	/**
	 * For system 0 the logical offset from center, with y flipped so larger y is higher on screen,
	 * is multiplied by (1000 / scale) / mmPerPixel * 120000 and added to the view center. The
	 * point is then rotated by -rotate and passed to dev2transform; e.g. scale 2500 and 0.25 mm
	 * per pixel give 0.4 / 0.25 * 120000 = 192000 pixels per unit. Returns null while savedKei is
	 * null.
	 */
	@Override
	protected Point virtualL2D (double scale, DPoint center, DPoint target, boolean isMap) throws GAException {
		// ----- 既定値の設定
		Point result = null;
		double pix = 0.0;
		double x = 0.0;
		double y = 0.0;
		double per = 0.0;
		
		// ----- 系番号が0以外の場合、スーパークラスの実装へ
		if( target != null ) {
			if( this.savedKei != null ) {
				if( this.savedKei.getNo() != 0 ) {
					return super.virtualL2D(scale, center, target, isMap);
				}

				x = target.x - center.x;
				y = center.y - target.y;
				pix = 1000.0 / scale;
				per = mapObject.getMMPerPixel();
				
				result = this.dev2transform( this.getRotatePoint(
					Math.round( x * ( pix / per * 120000.0 ) + this.getWidth() / 2.0 ),
					Math.round( y * ( pix / per * 120000.0 ) + this.getHeight() / 2.0 ),
					-this.rotate, target.y < this.center.y ) );
			}
		}
		else {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(ste[0], new String[] { "target" }, 1400701);
		}
		
		return result;
	}
	
	/**
	 * Inverse of virtualL2D: undoes dev2transform and the rotation, then divides the offset from
	 * the view center by (1 / scale * 120000) / mmPerPixel * 1000, which equals the forward
	 * factor, flipping y back.
	 */
	@Override
	protected DPoint virtualD2L(double scale, DPoint center, Point dev, boolean isMap) throws GAException {
		// ----- 既定値の設定
		DPoint result = null;
		Point point = null;
		double pix = 0.0;
		double x = 0.0;
		double y = 0.0;
		double per = 0.0;
		
		// ----- 系番号が0以外の場合、スーパークラスの実装へ
		if( dev != null ) {
			if( this.savedKei != null ) {
				if( this.savedKei.getNo() != 0 ) {
					return super.virtualD2L(scale, center, dev, isMap);
				}
				
				point = this.transform2dev( this.getRotatePoint( dev.x, dev.y, this.rotate, this.getHeight() / 2.0 < dev.y ) );
				pix = 1.0 / scale;
				
				x = point.x - this.getWidth() / 2.0;
				y = this.getHeight() / 2.0 - point.y;
				per = ( pix * 120000.0 ) / mapObject.getMMPerPixel() * 1000.0;
				result = new DPoint(
					center.x + ( x / per ),
					center.y + ( y / per )
				);
			}
		}
		else {
			StackTraceElement[] ste = new Throwable().getStackTrace();
			GAExceptionManager.getInstance().throwGAException(ste[0], new String[] { "target" }, 1400701);
		}
		
		return result;
	}

	/**
	 * Returns system 0 for scales where mapObject.isSwitch holds, null before mapObject exists,
	 * and the base class's choice otherwise.
	 */
	@Override
	Kei getKei() {
		if(this.mapObject == null) {
			return null;
		}
		
		if(this.mapObject.isSwitch((int)scale)) {
			return this.mapObject.getKei(0);
		}
		
		return super.getKei();
	}

	/**
	 * While zooming the base drawing runs. Otherwise the background goes on the bird-view canvas
	 * if there is one, rotated about the view center. Up to two passes then draw tiles, rough
	 * cache first so main tiles cover it, each followed by transformDraw; labels come last.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if( this.isFirst ) {
			this.startTime = System.currentTimeMillis();
			Log.v("計測", "縮尺 = " + this.scale);
			this.isFirst = false;
		}

		try {
			// ズームの最中
			if( this.zooming ) {
				// 基底メソッドを呼び出す
				super.onDraw(canvas);
			}
			else if( this.savedKei != null ) {

				// ----- 既定値の設定
				boolean isAllLoaded = true;

		        // ラベルのDB参照描画フラグがたっている場合
				if( this.labelDBDraw ) {
					// タイルリストを作成する
					this.createTileList( false );
				}

				Canvas birdCanvas;
				if( this.birdViewCanvas != null ) {
					birdCanvas = this.birdViewCanvas;
				}
				else {
					birdCanvas = canvas;
				}
				
				// ズームしたビットマップがnullではない場合
				if( this.zoomBitmap != null ) {
					birdCanvas.drawBitmap(this.zoomBitmap, this.zoomMatrix, this.paint);
				}
				else {
					birdCanvas.drawColor(Color.LTGRAY);
					birdCanvas.drawPaint(paint);
				}

				// Canvasを保存する
				birdCanvas.save();
				
				// ローテーション値が0.0ではない場合
				if( this.rotate != 0.0 ) {
					birdCanvas.rotate(this.rotate, (float)(this.getWidth()/2.0),(float)(this.getHeight()/2.0));
				}
				
				// ----- 既定値の設定
				int i = 0;
				int end = 0;
				int pixel = this.mapObject.getRasterPixelWidth();
				TileCache tileCache = null;
				MapScale mapScale = null;
				double per = 0.0;

				this.rect.left = this.contentOffset.x;
				this.rect.top = this.contentOffset.y;
				this.rect.right = this.rect.left + this.getWidth();
				this.rect.bottom = this.rect.top + this.getHeight();

				// タイルのループ
				for( i = 0, end = 2; i < end; i++ ){

					// ----- 既定値の設定
					tileCache = this.tileCache;
					mapScale = this.mapObject.getScale( (int)this.scale );

					// Uses the scale two entries earlier in scaleLevel, clamped to the first, as
					// createTileList does for the rough cache; index 1 gives 0.
					if( i == 0 ) {
						// 粗いキャッシュがない場合、スルー
						if( this.isRoughCache == false ) {
							continue;
						}
						
						// ----- 既定値の設定
						int no = 0;
						
						tileCache = this.roughCache;
						no = this.mapObject.scaleLevel.indexOf( mapScale ) - 2;
						no = 0 <= no ? no : 0;
						mapScale = this.mapObject.scaleLevel.get( no );
					}

					// Tile size on screen: raster width times level scale over current scale, e.g.
					// 256 * (5000 / 2500) = 512 pixels.
					per = pixel * ( mapScale.getScale() / this.scale );

					// タイルのループ
					for( Tile tile : tileCache.cache ) {

						// タイルイメージがnullの場合
						if( tile.tileImage == null ) {
							// タイルの返答タイプが未取得の場合
							if( tile.getResponseType() == Tile.ResponseType.Still ) {
								// Only tiles with no response yet keep isAllLoaded false; tiles
								// answered None are skipped without causing new requests.
								isAllLoaded = false;
							}

							continue;
						}

						// ----- タイルの描画範囲を計算する
						this.rectTile.left = (int)Math.round( tile.column * per );
						this.rectTile.top = (int)Math.round( tile.row * per );
						this.rectTile.right = (int)Math.round( this.rectTile.left + per );
						this.rectTile.bottom = (int)Math.round( this.rectTile.top + per );
						
						// Left and top are recomputed as the rounded far edge of the previous
						// column or row so neighbours meet exactly. With per 100.3, column 5 gives
						// round(501.5) = 502, but the previous tile ends at round(401 + 100.3) =
						// 501, which this yields.
						int left = (int)Math.round( (int)Math.round( ( tile.column - 1 ) * per ) + per );
						int top = (int)Math.round( (int)Math.round( ( tile.row - 1 ) * per ) + per );
						
						if( this.rectTile.left != left ) {
							this.rectTile.left = left;
						}

						if( this.rectTile.top != top ) {
							this.rectTile.top = top;
						}

						// Shift into view coordinates and flip vertically so rows grow upward:
						// height 800, top 0 and per 256 give bottom 800 and top 544.
						this.rectTile.offset( -this.rect.left, -this.rect.top );
						this.rectTile.bottom = this.rect.bottom - this.rect.top - this.rectTile.top;
						this.rectTile.top = (int)( this.rectTile.bottom - per );

						tile.tileImage.setBounds( this.rectTile );
						tile.tileImage.draw( birdCanvas );
					}

					this.transformDraw( canvas );
				}

				// Canvasを復元する
				birdCanvas.restore();
				
				this.labelDraw( canvas, isAllLoaded );

				// 全ての画像の読み込みが完了してない場合
				if( isAllLoaded == false ) {

					// 粗いキャッシュがある場合
					if( isRoughCache == true ) {
						this.roughCache.request();
					}

					this.tileCache.request();
				}

			} // savedKeiがnullではない場合のifの終了
		}
		catch(Exception e ) {}
	}
	
	/**
	 * With conjunction only the first pass runs, which is the rough pass and does nothing when the
	 * rough cache is off. Each pass fetches every tile in its range from its cache and sets its
	 * path, URL and online flag. It then puts the tiles into the cache farthest first and calls
	 * removeNotExist with the new list.
	 */
	@Override
	protected void createTileList( boolean conjunction ) {
		// ----- 既定値の設定
		int i = 0;
		int end = 0;
		int resoluteid = 0;
		int pixel = this.mapObject.getRasterPixelWidth();
		double per = 0.0;
		int left = 0;
		int top = 0;
		int x = 0;
		int y = 0;
		int z = 0;
		int zoom = 0;
		String parent = this.getSavePath();
		Tile tile = null;
		TileCache tileCache = null;
		MapScale mapScale = null;
		
		// ループ回数を決める
		end = conjunction ? 1 : 2;
		
		for( i = 0; i < end; i++ ) {

			// ----- 既定値の設定
			mapScale = this.mapObject.getScale( (int)this.scale );
			this.rect.left = this.contentOffset.x;
			this.rect.top = this.contentOffset.y;
			this.rect.right = this.getWidth();
			this.rect.bottom = this.getHeight();
			tileCache = this.tileCache;
			
			// タイルのループの1回目の場合
			if( i == 0 ) {
				// 粗いキャッシュがない場合
				if( this.isRoughCache == false ) {
					continue;
				}
				
				// The rough pass covers twice the view in each direction around the same center:
				// 600x800 at offset (0, 0) becomes left -300, top -400, size 1200x1600.
				this.rect.left -= this.rect.right / 2;
				this.rect.top -= this.rect.bottom / 2;
				
				this.rect.right *= 2;
				this.rect.bottom *= 2;

				zoom = this.mapObject.scaleLevel.indexOf( mapScale ) - 2;
				zoom = 0 <= zoom ? zoom : 0;
				mapScale = this.mapObject.scaleLevel.get( zoom );
				tileCache = this.roughCache;
			}

			this.rect.right += this.rect.left;
			this.rect.bottom += this.rect.top;

			per = pixel * ( mapScale.getScale() / this.scale );
			// Ranges are inclusive; subtracting one pixel keeps out a tile that only starts at the
			// far edge, so per 256 and right 512 give columns 0 to 1.
			x = (int)( this.rect.left / per );
			y = (int)( ( this.rect.right - 1 ) / per );
			z = (int)( this.rect.top / per );
			zoom = (int)( ( this.rect.bottom - 1 ) / per );

			// 回転している場合は対角線を半径とした範囲を対象とする
			if( this.rotate != 0.0 ) {
				left = this.rect.left + ( this.rect.right - this.rect.left ) / 2;
				top = this.rect.top + ( this.rect.bottom - this.rect.top ) / 2;
				double radius = Math.sqrt( Math.pow( this.getWidth(), 2.0 ) + Math.pow( this.getHeight(), 2.0 ) ) / 2.0;
				y = (int)( ( left + radius ) / per );
				x = (int)( ( left - radius ) / per );
				zoom = (int)( ( top + radius ) / per );
				z = (int)( ( top - radius ) / per );
			}

			// tiles is rebuilt each pass, so after the loop it holds the last pass's list.
			this.tiles.clear();
			resoluteid = mapScale.getLevel();

			// 行のループ
			for( top = z; top <= zoom; ++top ) {
				// 列のループ
				for( left = x; left <= y; ++left ) {
					tile = tileCache.get( resoluteid, top, left );
					tile.ignore = false;
					tile.directoryPath = this.getDirectoryPath( resoluteid, top, left );
					tile.saveRootPath = parent;
					tile.url = this.target.url;
					tile.online = this.online;
					this.tiles.add( tile );
				}
			}

			// 要求順の逆順にキャッシュへ登録する
			this.sortScale = mapScale;
			Object[] sorted = this.sortByRequestOrder();
			for( int j = sorted.length - 1; j >= 0; j-- ) {
				tileCache.put( (Tile)sorted[j] );
			}
			tileCache.removeNotExist( this.tiles );

		} // タイルのループの終了
	}
	
	/**
	 * Each number is zero-padded to five digits and split three and two, giving
	 * imgLL/SYS/CCCRRR/CCRR.ext. Level 5, column 1234, row 567, system 0 and format png give
	 * img05/D00/012005/3467.png, and system 7 gives K07 instead of D00. Returns null while
	 * savedKei is null.
	 */
	@Override
	protected String getDirectoryPath( int level, int row, int column ){
		// ----- 既定値の設定
		String return_string = null;
		
		// ----- 処理
		// 保存された系がnullではない場合
		if( this.savedKei != null  ) {
			// ----- 既定値の設定
			String s = String.format( "%05d", column );
			String t = String.format( "%05d", row );
			String x = s.substring( 0, 3 );
			String y = s.substring( 3 );
			String z = t.substring( 0, 3 );
			String zoom = t.substring( 3 );
			String scale = String.format( "img%02d", level );
			
			// ----- 既定値の設定
			int no = this.savedKei.getNo();
			String config = null;
			DecimalFormat format = new DecimalFormat("K00");
			
			// 系番号が0の場合はD00とする
			if( no == 0 ) {
				config = "D00";
			}
			else {
				config = format.format(no);
			}
			
			// 返り値の設定
			return_string = this.getBuilder().append(scale).append("/").append(config).append("/").append(x).append(z).append("/").append(y).append(zoom).append(".").append(this.mapObject.getRasterFormat()).toString();
		}
		
		// 処理結果を返す
		return return_string;
	}

	/**
	 * Sorts tiles nearest first by the distance from the map center to each tile's center. The
	 * comparator rebuilds both tiles' screen boxes from row, column and scaled tile size relative
	 * to rect, converts the corners with D2L and stores each box center in tile.center. It reuses
	 * four scratch objects; if D2L throws, both distances stay 0 and the pair compares equal.
	 */
	@Override
	protected Object[] sortByRequestOrder() {
		// ----- 既定値の設定
		MapScale mapScale = this.sortScale != null ? this.sortScale : this.mapObject.getScale( (int)this.scale );
		this.sortScale = null;
		double scale = mapScale.getScale();
		double per = scale / this.scale;
		double pixel = this.mapObject.getRasterPixelWidth() * per;
		Object[] object = this.tiles.toArray();
		final Point left = new Point();
		final Point right = new Point();
		final DRect rect0 = new DRect();
		final DRect rect1 = new DRect();

		Arrays.sort(object, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {

				// ----- 既定値の設定
				double x0 = 0.0;
				double y0 = 0.0;
				double x1 = 0.0;
				double y1 = 0.0;
				double x2 = 0.0;
				double y2 = 0.0;
				double x3 = 0.0;
				double y3 = 0.0;
				double value0 = 0.0;
				double value1 = 0.0;
				Tile tile0 = null;
				Tile tile1 = null;
				
				try{
					// ----- 既定値の設定
					tile0 = (Tile)lhs;
					x0 = Math.round(tile0.column * pixel) - rect.left;
					y0 = Math.round(tile0.row * pixel) - rect.top;
					x1 = Math.round(x0 + pixel);
					y1 = Math.round(y0 + pixel);
	
					left.x = (int)x0;
					left.y = (int)y0;
	
					DPoint p = D2L( left );
	
					right.x = (int)x1;
					right.y = (int)y1;

					DPoint q = D2L( right );

					rect0.left = p.x;
					rect0.top = p.y;
					rect0.right = q.x;
					rect0.bottom = q.y;
					
					// ----- 既定値の設定
					tile1 = (Tile)rhs;
					x2 = Math.round(tile1.column * pixel) - rect.left;
					y2 = Math.round(tile1.row * pixel) - rect.top;
					x3 = Math.round(x2 + pixel);
					y3 = Math.round(y2 + pixel);
	
					left.x = (int)x2;
					left.y = (int)y2;
	
					p = D2L( left );
	
					right.x = (int)x3;
					right.y = (int)y3;

					q = D2L( right );

					rect1.left = p.x;
					rect1.top = p.y;
					rect1.right = q.x;
					rect1.bottom = q.y;
	
					tile0.center = rect0.getCenter();
					value0 = Math.sqrt( Math.pow( center.x -  tile0.center.x, 2.0 ) + Math.pow( center.y -  tile0.center.y, 2.0 ) );
		
					tile1.center = rect1.getCenter();
					value1 = Math.sqrt( Math.pow( center.x - tile1.center.x, 2.0 ) + Math.pow( center.y - tile1.center.y, 2.0 ) );

				}
				catch( GAException ex ) {
					// スタックトレースを出力する
					ex.printStackTrace();
				}

				return Double.compare( value0, value1 );
			}
		});
		
		return object;
	}
	
	/**
	 * After the base settings load, an unset geodetic value of -1 is replaced with this map's
	 * fixed default.
	 */
	@Override
	protected void readLocalFile() throws GAException {
		// システム定義の読み込みを行う
		super.readLocalFile();
		
		// 測地系が未設定の場合
		if( mapObject != null ) {
			if( mapObject.geodetic == -1 ) {
				mapObject.geodetic = 30169;
			}
		}
	}
}
