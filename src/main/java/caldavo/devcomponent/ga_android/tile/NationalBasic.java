/*
 * Draws a raster tile map whose tiles sit on a grid anchored at the plane-coordinate origin
 * logBasePoint, with tile indices that skip zero. createTileList turns the device rectangle
 * devBasePoint–devMaxPoint (enlarged by setRotate while rotated) into plane coordinates and tile
 * ranges, registers Tile entries nearest-to-center first, and drops the rest from each cache;
 * onDraw then paints whatever images those caches hold and asks them to download missing ones.
 * When isRoughCache is set, a coarser layer two scale levels down is handled in a first pass under
 * the current one. Tile paths come from getDirectoryPathToLevelN methods chosen by reflection,
 * each nesting a coarser level's path. sortLevel passes the pass's level from createTileList to
 * sortByRequestOrder.
 */
package caldavo.devcomponent.ga_android.tile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.CoordinateConverter;
import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.Size;

/**
 * 国土基本図（ラスタタイル）.
 * 
 */
public class NationalBasic extends BaseMap {

	/** 画像フォルダ内　マップ読込XML名. */
	private static final String FILE_NAME = "Kihonzu.xml";
	/** 画像フォルダ内　マップ画像名. */
	private static final String IMAGE_NAME = "usermap"; //$NON-NLS-N$
	/** 画像フォルダ内　著作権画像名. */
	private static final String COPYRIGHT = "image/copyright/copyright_02.png"; //$NON-NLS-N$
	
	/** 画像表示領域（座標原点）（デバイス座標）. */
	private Point devBasePoint = new Point(0,0);
	
	/** 画像表示領域（右下座標）（デバイス座標）. */
	private Point devMaxPoint = new Point (0,0);

	/** 国土基本図座標（原点）（平面直角座標）. */
	private DPoint logBasePoint = new DPoint(0, 0);

	/** 並び替え対象のスケールレベル（0は現在の縮尺のレベル）. */
	private int sortLevel = 0;
	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param info 地図表示パネル
	 */
	NationalBasic(Context context, GAMapViewInfo info) {
		super(context, info);
		xmlFile = FILE_NAME;
		copyrightPath = COPYRIGHT;
	}

	/**
	 * 地図を任意の角度で回転させる.
	 * @param rotate 回転させる角度
	 */
	public void setRotate(float rotate){
		//まず画面サイズ設定
		int width = getWidth();
		int height = getHeight();
		int XPoint = 0;
		int YPoint = 0;
		
		// Any non-zero remainder expands the drawing area. A multiple of 360 keeps the plain
		// view rectangle.
		if((0 != (rotate % 360.0f))){
			// A rotated view is covered by a square whose side is the view's diagonal, centred on
			// the view centre; e.g. 300×400 gives side 500, XPoint 150-250 = -100, YPoint 200-250
			// = -50, so devMaxPoint becomes (400, 450).
			double computeWidth = Math.sqrt(Math.pow(width, 2) + Math.pow(height,2));
			double x_radius = computeWidth / 2.0;
			double y_radius = computeWidth / 2.0;
			XPoint = (int) ((width / 2) - x_radius);
			YPoint = (int) ((height / 2) - y_radius);
			width = (int) (x_radius * 2);
			height = (int) (y_radius * 2);
		}
		this.devBasePoint.x = XPoint;
		this.devBasePoint.y = YPoint;
		this.devMaxPoint.x = XPoint + width;
		this.devMaxPoint.y = YPoint + height;
		// The corners are updated before the base call, so the next tile list already uses the
		// enlarged area.
		super.setRotate(rotate);

	}

	/**
	 * 
	 * {@inheritDoc}.
	 */
	protected synchronized void onDraw(Canvas canvas) {
		// While zooming, the base class draws, and no tile layout or download request happens
		// here.
		if(zooming){
			super.onDraw(canvas);
		} else {
			// Nothing is drawn until a coordinate system (savedKei) is set, since its number is
			// needed for every conversion below.
			if(savedKei != null){
				try {
					int kei = savedKei.getNo();
					DPoint logcenter =
						CoordinateConverter.xy2bl(logBasePoint, kei, mapObject.getDatum());
					// center becomes the device pixel of the grid origin; every tile rectangle
					// below is offset from this point.
					Point center = virtualL2D(scale, this.center, logcenter, false);

					if(labelDBDraw){
						createTileList(false);
					}

					// Draws into the bird's-eye canvas when one exists, otherwise straight onto
					// the view canvas.
					Canvas c = birdViewCanvas == null ? canvas : birdViewCanvas;

					c.drawColor(Color.LTGRAY);
					c.drawPaint(paint);

					if(zoomBitmap != null){
						c.drawBitmap(zoomBitmap, zoomMatrix, paint);
					}
					// Saved so the rotation applied to the tiles is undone by the restore after
					// both passes.
					c.save();

					if (rotate != 0) {
						c.rotate(rotate, (float) (getWidth() / 2.0), (float) (getHeight() / 2.0));
					}

					// Device pixels per plane-coordinate unit; e.g. scale 25000 and 0.2 mm per
					// pixel give 1000/25000/0.2 = 0.2, so a level-8 mesh of 500×375 is drawn
					// 100×75 pixels.
					double zoom = 1000.0 / scale / mapObject.getMMPerPixel();
					boolean isAllCached = true;
					//粗いレイヤを先に描画
					for(int i = 0; i < 2 ; i++){
						TileCache cache = tileCache;
						MapScale s = mapObject.getScale((int) scale);
						if(i == 0){
							if(!isRoughCache) continue;//粗いレイヤが無効なら描画しない
							// The coarse layer uses the scale level two entries earlier in
							// scaleLevel, clamped at index 0; e.g. a current index of 1 gives -1,
							// which becomes 0.
							int index = mapObject.scaleLevel.indexOf(s) - 2;
							if(index < 0){
								index = 0;
							}
							s = mapObject.scaleLevel.get(index);
							cache = roughCache;
						}
						Size tilesize = getMeshSize(s.getLevel());
						double meshWidth = tilesize.width * zoom;
						double meshHeight = tilesize.height * zoom;

						for(Tile tile : cache.cache) {
							BitmapDrawable tileImage = tile.tileImage;
							if (tileImage != null) {
								int x;
								int y;
								// Indices skip zero: column n>0 starts at offset n-1 and n<0 at n,
								// so columns -2,-1,1,2 sit at offsets -2,-1,0,1; rows 1 and -1 map
								// to 1 and 0, putting row 1 just above the origin because screen y
								// grows downward.
								if (0 < tile.column) {
									x = tile.column - 1;
								} else {
									x = tile.column;
								}
								if (0 < tile.row) {
									y = tile.row;
								} else {
									y = tile.row + 1;
								}
								rectTile.left   = (int) Math.round(center.x + meshWidth * x);
								rectTile.top    = (int) Math.round(center.y - meshHeight * y);
								rectTile.right  = (int) Math.round(rectTile.left + meshWidth);
								rectTile.bottom = (int) Math.round(rectTile.top + meshHeight);

								// sx and sy repeat the rounding used for the right edge of the
								// left neighbour and the bottom of the upper neighbour, so shared
								// edges land on the same pixel and no one-pixel seams appear
								// between tiles.
								int sx = (int)Math.round(Math.round(center.x + meshWidth * (x-1))
										+ meshWidth);
								int sy = (int)Math.round(Math.round(center.y - meshHeight * (y+1))
										+ meshHeight);
								if (!(rectTile.left == sx)  ){
									rectTile.left = sx;
								}
								if (!(rectTile.top == sy)){
									rectTile.top = sy;
								}
								tileImage.setBounds(rectTile);
								tileImage.draw(c);
							}else {
								// 表示対象のタイル画像の内、未ダウンロードのものがあるか判定確認
								Tile.ResponseType rtype = tile.getResponseType();
								// One still-pending tile is enough to mark the view incomplete;
								// later tiles never set the flag back to true.
								if (rtype == Tile.ResponseType.Still) {
									// 未ダウンロードのものがある場合、来ない判断
									// (ループ中、未ダウロード判定されると書き変わらないのに注意)
									isAllCached = false;
								}
							}
						}
						// Called once per layer pass on the view canvas.
						transformDraw(canvas);
					}
					c.restore();

					//半透明レイヤをその上に描画
					labelDraw(canvas, isAllCached);

					// Downloads are requested only when some visible tile is still pending, coarse
					// cache first.
					if(!isAllCached){
						if(isRoughCache){
							roughCache.request();
						}
						tileCache.request();
					}
				} catch (InterruptedException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	protected void createTileList(boolean isNoRough) {
		int kei = savedKei.getNo();
		String savePath = getSavePath();
		double MMPerPixel = mapObject.getMMPerPixel();

		try {
			// bp is the device position of the grid origin; first and last are the plane
			// coordinates of the top-left and bottom-right corners of the drawing area.
			Point bp = L2D(CoordinateConverter.xy2bl(logBasePoint, kei, mapObject.getDatum()));
			DPoint first = CoordinateConverter.bl2xy(virtualD2L(scale, center, devBasePoint, false), kei, mapObject.getDatum());
			DPoint last  = CoordinateConverter.bl2xy(virtualD2L(scale, center, devMaxPoint,  false), kei, mapObject.getDatum());

			int cache_num = isNoRough ? 1 : 2;
			//上記の範囲内にあるタイルの番号を取得
			for(int i =0; i < cache_num ; i++){
				MapScale s = mapObject.getScale((int) scale);
				if(s != null){
					TileCache cache = tileCache;
					if(i == 0){
						if(!isRoughCache) continue;//粗いレイヤが無効なら描画しない
						int index = mapObject.scaleLevel.indexOf(s) - 2;
						if(index < 0){
							index = 0;
						}
						s = mapObject.scaleLevel.get(index);
						cache = roughCache;
					}
					int level = s.getLevel();
					Size tilesize = getMeshSize(level);
					// Tile n>0 covers [(n-1)·w, n·w) and n<0 covers [n·w, (n+1)·w); e.g. w 500,
					// first.x -700 gives floor(-1.4) = -2, and last.x 1200 gives ceil(2.4) = 3,
					// whose cell is [1000, 1500).
					int x1 = (int) Math.floor(first.x / tilesize.width);
					// Index 0 does not exist, so a zero bound is pushed outward to the nearest
					// real index on that side.
					if (x1 == 0) { x1 = x1 - 1; }
					int x2 = (int) Math.ceil (last.x / tilesize.width);
					if (x2 == 0) { x2 = x2 + 1; }
					int y1 = (int) Math.ceil (first.y / tilesize.height);
					if (y1 == 0) { y1 = y1 + 1; }
					int y2 = (int) Math.floor(last.y  / tilesize.height);
					if (y2 == 0) { y2 = y2 - 1; }

					// Cleared on every pass, so removeNotExist below compares each cache only with
					// its own layer's tiles.
					this.tiles.clear();

					double zoom  = 1000.0 / scale / MMPerPixel;
					double meshWidth  = tilesize.width * zoom;
					double meshHeight = tilesize.height * zoom;

					// Rows run from the top bound down to the bottom one because plane y decreases
					// down the screen; the zero row and column crossed by the loops are skipped
					// below.
					for (int y = y1; y >= y2; y--) {
						for (int x = x1; x <= x2; x++) {
							if ( ((y != 0) && (x != 0)) ){
								int tx;
								int ty;
								if (0 < x) {
									tx = x - 1;
								} else {
									tx = x;
								}
								if (0 < y) {
									ty = y;
								} else {
									ty = y + 1;
								}
								rectTile.left   = (int) Math.round(bp.x + meshWidth * tx);
								rectTile.top    = (int) Math.round(bp.y - meshHeight * ty);
								rectTile.right  = (int) Math.round(rectTile.left + meshWidth);
								rectTile.bottom = (int) Math.round(rectTile.top + meshHeight);
								// The cache is keyed by level, row and column; the returned Tile
								// is refreshed with path, URL and online state for this pass.
								Tile tmp = cache.get(level, y, x);
								tmp.ignore = false;
								tmp.directoryPath = getDirectoryPath(level, y, x);
								tmp.saveRootPath = savePath;
								tmp.url = target.url;
								tmp.online = online;
								this.tiles.add(tmp); //キャッシュ対象
							}
						}
					}

					//リクエスト順に並び替え
					sortLevel = level;
					Object[] objects = sortByRequestOrder();
					sortLevel = 0;
					// Put from the farthest tile to the nearest, so the tile nearest the centre is
					// put last.
					for (int i1 = objects.length-1; i1 >= 0; i1--) {
						cache.put((Tile)objects[i1]);
					}
					//不要なキャッシュ削除
					cache.removeNotExist(tiles);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 座標を基にタイル画像のタイル形式のファイルパスを返す.
	 * @param level スケールレベル
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPath(int level, int lat, int lon) {
		String ret = null;
		try {
			// The level picks the method by name, and only declared methods taking two ints match,
			// so the three-int overload is never chosen; a level with no such method is printed
			// and yields null.
			Method method =
				getClass().getDeclaredMethod("getDirectoryPathToLevel" + level, new Class [] { int.class, int.class });
			// Arguments go in as (row, column), so in the level methods the parameter named lon
			// receives the row and lat the column.
			ret = (String)method.invoke(this, lat, lon);
			if(ret != null){
				String mapname = mapObject.getFileName();
				if(mapname == null || mapname.trim().length() <= 0){ mapname = IMAGE_NAME; }
				// Appends the file name to the folder path; e.g. level 5 with no map file name
				// gives "<folders>usermap5.<raster format>".
				ret = getBuilder().append(ret).append(mapname).append(level).append(".").append(mapObject.getRasterFormat()).toString();
			}
		} catch (Exception e) {
			new GAException(e).printStackTrace();
		}
		return ret;
	}

	/**
	 * 座標を基にレベル1タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel1(int lon, int lat) {
		String ret = null;
		if(savedKei != null){
			// The pattern's literal prefix and two zero digits give e.g. "K09" for coordinate
			// system 9.
			DecimalFormat kf = new DecimalFormat("K00");
			ret = getBuilder().append(kf.format(savedKei.getNo())).append("/").toString();
		}
		return ret;
	}

	/**
	 * 座標を基にレベル2タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel2(int lon, int lat) {
		String dir = getDirectoryPathToLevel1(lon, lat);
		// Each folder letter is a character code offset by the index, shifted by one so that no
		// gap is left where index 0 is skipped: first index 1 gives code 74 and -1 gives 75,
		// second index 1 gives 69 and -1 gives 68.
		int tx1 = (lon > 0) ? 75 : 74;
		char x1 = (char)(tx1 - lon);//平面直角座標系Ｘの値から求めたフォルダ名のアルファベット
		int ty1 = (lat > 0)?68 : 69;
		char y1 = (char)(ty1 + lat);//平面直角座標系Ｙの値から求めたフォルダ名のアルファベット

		return getBuilder().append(dir).append(Character.toString(x1)).append(Character.toString(y1)).append("/").toString();
	}

	/**
	 * 座標を基にレベル3タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel3(int lon, int lat)
	{
		// A level-2 cell holds 2×2 level-3 cells (mesh 40000 halved to 20000), so the parent
		// folder comes from the index divided by 2 and the subfolder from its position within that
		// cell.
		String dir1 = getDirectoryPathToLevel2(lon, lat, 2);
		String dir2 = getDirectoryPathToDevide2(lon, lat);
		
		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基にレベル4タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel4(int lon, int lat)
	{
		// Level-4 meshes are a fifth of level 2 (8000 against 40000), hence the divide-by-5 parent
		// and the five-way subfolder.
		String dir1 = getDirectoryPathToLevel2(lon, lat, 5);
		String dir2 = getDirectoryPathToDevide5(lon, lat);

		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基にレベル5タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel5(int lon, int lat) {
		// Level-5 meshes are a tenth of level 2, so the parent index divides by 10 and two digits
		// give the position inside it.
		String dir = getDirectoryPathToLevel2(lon, lat, 10);
		boolean x_plus = ((lon > 0) ? true : false);
		boolean y_plus = ((lat > 0) ? true : false);

		// For the first index, 1..10 and -10..-1 both give digits 9 down to 0, so the digit falls
		// as the index rises across zero.
		String dir1 = x_plus ? "0" : "9";
		int num1 = Math.abs(lon) % 10;
		if(num1 > 0){
			switch(num1){
			case 9 : dir1 = x_plus ? "1":"8"; break;
			case 8 : dir1 = x_plus ? "2":"7"; break;
			case 7 : dir1 = x_plus ? "3":"6"; break;
			case 6 : dir1 = x_plus ? "4":"5"; break;
			case 5 : dir1 = x_plus ? "5":"4"; break;
			case 4 : dir1 = x_plus ? "6":"3"; break;
			case 3 : dir1 = x_plus ? "7":"2"; break;
			case 2 : dir1 = x_plus ? "8":"1"; break;
			case 1 : dir1 = x_plus ? "9":"0"; break;
			}
		}
		// For the second index the digits instead rise: 1..10 and -10..-1 both give 0 up to 9.
		String dir2 = y_plus ? "9" : "0";
		int num2 = Math.abs(lat) % 10;
		if(num2 > 0){
			switch(num2){
			case 9 : dir2 = y_plus ? "8":"1"; break;
			case 8 : dir2 = y_plus ? "7":"2"; break;
			case 7 : dir2 = y_plus ? "6":"3"; break;
			case 6 : dir2 = y_plus ? "5":"4"; break;
			case 5 : dir2 = y_plus ? "4":"5"; break;
			case 4 : dir2 = y_plus ? "3":"6"; break;
			case 3 : dir2 = y_plus ? "2":"7"; break;
			case 2 : dir2 = y_plus ? "1":"8"; break;
			case 1 : dir2 = y_plus ? "0":"9"; break;
			}
		}
		return getBuilder().append(dir).append(dir1).append(dir2).append("/").toString();
	}

	/**
	 * 座標を基にレベル6タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel6(int lon, int lat)
	{
		int lx,ly;
		// Halves the index rounding away from zero, so 3 becomes 2, -3 becomes -2 and 4 becomes 2,
		// giving the enclosing level-5 cell.
		lx = lon / 2;
		if(lon < 0 && (Math.abs(lon) % 2) == 1){ lx = lx - 1;}
		else if(lon > 0 && (Math.abs(lon) % 2) == 1){ lx = lx + 1;}
		ly = lat / 2;
		if(lat < 0 && (Math.abs(lat) % 2) == 1){ ly = ly - 1;}
		else if(lat > 0 && (Math.abs(lat) % 2) == 1){ ly = ly + 1;}
		String dir1 = getDirectoryPathToLevel5(lx, ly);
		String dir2 = getDirectoryPathToDevide2(lon, lat);
		
		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基にレベル7タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel7(int lon, int lat)
	{
		int lx,ly;
		lx = lon / 2;
		if(lon < 0 && (Math.abs(lon) % 2) == 1){ lx = lx - 1;}
		else if(lon > 0 && (Math.abs(lon) % 2) == 1){ lx = lx + 1;}
		ly = lat / 2;
		if(lat < 0 && (Math.abs(lat) % 2) == 1){ ly = ly - 1;}
		else if(lat > 0 && (Math.abs(lat) % 2) == 1){ ly = ly + 1;}
		String dir1 = getDirectoryPathToLevel6(lx, ly);
		String dir2 = getDirectoryPathToDevide2(lon, lat);
		
		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基にレベル8タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel8(int lon, int lat)
	{
		int lx,ly;
		lx = lon / 2;
		if(lon < 0 && (Math.abs(lon) % 2) == 1){ lx = lx - 1;}
		else if(lon > 0 && (Math.abs(lon) % 2) == 1){ lx = lx + 1;}
		ly = lat / 2;
		if(lat < 0 && (Math.abs(lat) % 2) == 1){ ly = ly - 1;}
		else if(lat > 0 && (Math.abs(lat) % 2) == 1){ ly = ly + 1;}
		String dir1 = getDirectoryPathToLevel7(lx, ly);
		String dir2 = getDirectoryPathToDevide2(lon, lat);
		
		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基にレベル9タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel9(int lon, int lat)
	{
		// Level 9 meshes (200) are a fifth of level 7 (1000), so this level nests in level 7
		// rather than level 8, with the index divided by 5 away from zero.
		int lx,ly;
		lx = lon / 5;
		if(Math.abs(lon) % 5 > 0){
			if(lon < 0){ lx = lx - 1; }
			else { lx = lx + 1; }
		}
		ly = lat / 5;
		if(Math.abs(lat) % 5 > 0){
			if(lat < 0){ ly = ly - 1; }
			else{ ly = ly + 1; }
		}
		String dir1 = getDirectoryPathToLevel7(lx, ly);
		String dir2 = getDirectoryPathToDevide5(lon, lat);

		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基にレベル10タイル画像のファイルパスを返す.
	 * @param lat 緯度
	 * @param lon 経度
	 * @return タイル画像のファイルパス（文字列）
	 */
	protected String getDirectoryPathToLevel10(int lon, int lat)
	{
		int lx,ly;

		lx = lon / 2;
		if(lon < 0 && (Math.abs(lon) % 2) == 1){ lx = lx - 1;}
		else if(lon > 0 && (Math.abs(lon) % 2) == 1){ lx = lx + 1;}
		ly = lat / 2;
		if(lat < 0 && (Math.abs(lat) % 2) == 1){ ly = ly - 1;}
		else if(lat > 0 && (Math.abs(lat) % 2) == 1){ ly = ly + 1;}
		String dir1 = getDirectoryPathToLevel9(lx,ly);
		String dir2 = getDirectoryPathToDevide2(lon, lat);
		
		return getBuilder().append(dir1).append(dir2).toString();
	}

	/**
	 * 座標を基に任意レベルフォルダパスを返す.
	 * @param lon 座標情報（経度）
	 * @param lat 座標情報（緯度）
	 * @param div タイルの座標を割る数
	 * @return タイル画像のファイルパス（文字列）
	 */
	private String getDirectoryPathToLevel2(int lon, int lat, int div)
	{
		int xx; 
		int yy;
		int wx = (lon > 0) ? 1 : -1;
		// Division rounds away from zero and keeps the sign: with div 5, 7 gives 2, 5 gives 1 and
		// -5 gives -1, matching the zero-free indexing of the parent level.
		if(Math.abs(lon) % div > 0){
    		xx = wx * (Math.abs(lon / div) + 1);
		} else {
    		xx = wx * Math.abs(lon / div);
		}
		int wy = (lat > 0) ? 1 : -1;
		if(Math.abs(lat) % div > 0){
    		yy = wy * (Math.abs(lat / div) + 1);
		} else {
    		yy = wy * Math.abs(lat / div);
		}
		return getDirectoryPathToLevel2(xx, yy);
	}

	/**
	 * 5分割ファイルフォルダ名.
	 * @param lon 座標情報（経度）
	 * @param lat 座標情報（緯度）
	 * @return フォルダ名
	 */
	private String getDirectoryPathToDevide5(int lon, int lat)
	{
		boolean x_plus = ((lon > 0) ? true : false);
		boolean y_plus = ((lat > 0) ? true : false);
		
		// First index 1..5 gives E down to A and -5..-1 also E down to A; the second index runs A
		// up to E over 1..5 and -5..-1.
		String dir1 = x_plus ? "A":"E";
		int num1 = Math.abs(lon) % 5;
		if(num1 > 0){
			switch(num1){
			case 4 : dir1 = x_plus ? "B":"D"; break;
			case 3 : dir1 = "C"; break;
			case 2 : dir1 = x_plus ? "D":"B"; break;
			case 1 : dir1 = x_plus ? "E":"A"; break;
			}
		}
		String dir2 = y_plus ? "E":"A";
		int num2 = Math.abs(lat) % 5;
		if(num2 > 0){
			switch(num2){
			case 4 : dir2 = y_plus ? "D":"B"; break;
			case 3 : dir2 = "C"; break;
			case 2 : dir2 = y_plus ? "B":"D"; break;
			case 1 : dir2 = y_plus ? "A":"E"; break;
			}
		}

		return getBuilder().append(dir1).append(dir2).append("/").toString();
	}

	/**
	 * 2分割ファイルフォルダ名.
	 * @param lon 座標情報（経度）
	 * @param lat 座標情報（緯度）
	 * @return フォルダ名
	 */
	private String getDirectoryPathToDevide2(int lon, int lat)
	{
		// The first index gives 3 for the lower and 1 for the upper half of its pair; e.g.
		// -2,-1,1,2 give 3,1,3,1.
		int num1 = Math.abs(lon) % 2;
		int dir1;
		if(lon > 0){
			dir1 = 1;
			if(num1 > 0){ dir1 = 3; }
		} else {
			dir1 = 3;
			if(num1 > 0){ dir1 = 1; }
		}
		// Adds 1 when the second index is even and positive or odd and negative, so the result is
		// 1 to 4; e.g. (1,1) gives 3 and (2,2) gives 2.
		int dir2 = (Math.abs(lat) % 2 == 0)?((lat > 0)?dir1 + 1:dir1):((lat < 0)? ((dir1 == 1) ? 2:4):dir1);

		return getBuilder().append(dir2).append("/").toString();
	}

	/**
	 * 画面サイズ仮更新.
	 * @param holder サーフェスホルダ
	 * @param format フォーマット
	 * @param width サイズ横方向
	 * @param height サイズ縦方向
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		super.surfaceChanged(holder, format, width, height);
		// Resets the far corner to the view size, then setRotate recomputes both corners for the
		// current rotation.
		devMaxPoint.x = getWidth();
		devMaxPoint.y = getHeight();
		setRotate(rotate);
	}


	/**
	 * スケールレベルに対応したメッシュサイズを呼び出し.
	 * @param level スケールレベル
	 * @return Ｘｙ座標単位でのタイルサイズ
	 */
	private Size getMeshSize(int level) {
		Size size = null;
		// Levels 3 to 10 are the parent level's mesh divided by the split their path method uses;
		// any level outside 1 to 10 returns null.
		switch (level) {
			case 1:  size = new Size(3200000,6000000); break;
			case 2:  size = new Size(40000 , 30000); break;
			case 3:  size = new Size(20000 , 15000); break;
			case 4:  size = new Size(8000  , 6000); break;
			case 5:  size = new Size(4000  , 3000); break;
			case 6:  size = new Size(2000  , 1500); break;
			case 7:  size = new Size(1000  , 750); break;
			case 8:  size = new Size(500   , 375); break;
			case 9:  size = new Size(200   , 150); break;
			case 10: size = new Size(100   , 75); break;
		}
		return size;
	}


	/**
	 * 画像配列をリクエスト順に並び替え.
	 * @return 並び替え済配列
	 */
	@Override
	protected Object[] sortByRequestOrder() {
		Object[] objects = tiles.toArray();
		try {
			// A non-zero sortLevel, set by createTileList, takes priority over the level of the
			// current scale.
			Size size = getMeshSize(sortLevel > 0 ? sortLevel : mapObject.getScale((int)scale).getLevel());
			final Point bp = L2D(CoordinateConverter.xy2bl(logBasePoint, savedKei.getNo(), mapObject.getDatum()));
			double zoom = 1000.0 / scale / mapObject.getMMPerPixel();
			final double meshWidth  = size.width * zoom;
			final double mashHeight = size.height * zoom;

			// These scratch objects are created once and overwritten in every comparison; the
			// first tile's corners are copied into r1 before pt1 and pt2 are reused for the second
			// tile.
			final Point pt1 = new Point();
			final Point pt2 = new Point();
			final DRect r1 = new DRect();
			final DRect r2 = new DRect();

			Arrays.sort(objects, new Comparator<Object>(){
				public int compare(Object o1, Object o2) {
					double distance1;
					double distance2;
					try {
						Tile tile1 = (Tile)o1;
						int x1;
						int y1;
						if(0 < tile1.column) {
							x1 = tile1.column - 1;
						} else {
							x1 = tile1.column;
						}
						if(0 < tile1.row) {
							y1 = tile1.row;
						} else {
							y1 = tile1.row + 1;
						}
						// Rebuilds the tile's device rectangle the same way onDraw does, without
						// the seam adjustment, then converts its corners back to logical
						// coordinates to find its centre.
						double left1   = Math.round(bp.x + meshWidth  * x1);
						double top1    = Math.round(bp.y - mashHeight  * y1);
						double right1  = Math.round(left1 + meshWidth);
						double bottom1 = Math.round(top1 + mashHeight);
						pt1.x = (int)left1;
						pt1.y = (int)top1;
						DPoint logPt1 = D2L(pt1);
						pt2.x = (int)right1;
						pt2.y = (int)bottom1;
						DPoint logPt2 = D2L(pt2);
						r1.left   = logPt1.x;
						r1.top    = logPt1.y;
						r1.right  = logPt2.x;
						r1.bottom = logPt2.y;
						Tile tile2 = (Tile) o2;
						int x2;
						int y2;
						if(0 < tile2.column) {
							x2 = tile2.column - 1;
						} else {
							x2 = tile2.column;
						}
						if(0 < tile2.row) {
							y2 = tile2.row;
						} else {
							y2 = tile2.row + 1;
						}
						double left2   = Math.round(bp.x + meshWidth  * x2);
						double top2    = Math.round(bp.y - mashHeight  * y2);
						double right2  = Math.round(left2 + meshWidth);
						double bottom2 = Math.round(top2 + mashHeight);
						pt1.x = (int)left2;
						pt1.y = (int)top2;
						logPt1 = D2L(pt1);
						pt2.x = (int)right2;
						pt2.y = (int)bottom2;
						logPt2 = D2L(pt2);
						r2.left   = logPt1.x;
						r2.top    = logPt1.y;
						r2.right  = logPt2.x;
						r2.bottom = logPt2.y;
						DPoint centerPt1 = r1.getCenter();
						// Distance from the tile's logical centre to the view centre; ascending
						// order puts the nearest tiles first.
						distance1 = Math.sqrt(Math.pow((center.x - centerPt1.x),2) +
								Math.pow(center.y - centerPt1.y,2));
						DPoint centerPt2 = r2.getCenter();
						distance2 = Math.sqrt(Math.pow((center.x - centerPt2.x),2) +
								Math.pow(center.y - centerPt2.y,2));
					} catch (GAException e) {
						e.printStackTrace();
						// If a conversion fails, both distances become 0 and the pair is treated
						// as equal.
						distance1 = 0;
						distance2 = 0;
					}
					return Double.compare(distance1, distance2);
				}
			});
		} catch (GAException e){
			e.printStackTrace();

		}
		// If setup fails before sorting, the tiles come back in list order.
		return objects;
	}

}
