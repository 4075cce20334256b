/*
 * Map tile keyed by level, row and column whose image is loaded on a TileThread. The thread reads
 * the file under saveRootPath if it decodes; otherwise, when online, it fetches url plus
 * directoryPath by HTTP GET and saves what was downloaded. The response state starts Still,
 * becomes Exist when a bitmap decodes, and becomes None for a 404, a missing file offline or
 * memory exhaustion. finish stores the bitmap and notifies the listener, getThread hands out a
 * thread only for a tile that is Still and not mid-load, and cancel or destroy stop further use.
 */
package caldavo.devcomponent.ga_android.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.utility.DPoint;

public class Tile implements Destroyable{

	int level = 0;

	int column = 0;

	int row = 0;

	boolean online = true;

	String directoryPath = null;

	String url = null;

	String saveRootPath = null;

	/**
	 * Set by cancel; createTileList clears it when the tile is reused.
	 */
	boolean ignore = false;

	boolean loading = false;

	BitmapDrawable tileImage = null;

	long retainTime = System.currentTimeMillis();

	private TileListener listener = null;

	/**
	 * Still until a load settles; onDraw treats Still tiles as needing another request.
	 */
	private ResponseType response = ResponseType.Still;

	private TileThread thread = null;

	enum ResponseType {
		Exist, None, Still
	}

	DPoint center = null;

	interface TileListener {
		void finishImageDownload( Tile tile, Drawable image );
	}

	class TileThread extends Thread {
		boolean cancel = false;
		
		/**
		 * Early returns on cancel skip finish, so loading stays true; cancel also nulls the tile's
		 * thread, which lets getThread create a new one anyway.
		 */
		@Override
		public void run() {
			// ----- 既定値の設定
			String path = Tile.this.saveRootPath + Tile.this.directoryPath;
			Bitmap bitmap = null;
			
			try {
				// ----- 既定値の設定
				Tile.this.response = ResponseType.Still;

				// キャンセルの場合
				if( cancel == true ) {
					return;
				}
				
				// タイルのローディングフラグを有効化する
				Tile.this.loading = true;

				// ファイルを生成
				File file = new File( path );
				// Cleared only when the local file decodes, which skips the download.
				boolean flg = true;

				// ----- ダウンロード処理の実行
				// ファイルが存在する場合
				if( file.exists() == true ) {
					// ファイルインプットストリームを生成
					FileInputStream fis = new FileInputStream( file );
					BufferedInputStream bis = new BufferedInputStream( fis );
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// ファイルから読み込む
					byte buffer[] = new byte[1024];
					int length = 0;

					// データを読み込む
					try {
					while( ( length = bis.read( buffer ) ) >= 0 ){
						baos.write( buffer, 0, length );
					}
					}
					finally {
						bis.close();
					}

					byte image[] = baos.toByteArray();

					// キャンセルの場合
					if( cancel == true ) {
						// ----- ストリームを破棄して、処理を抜ける
						fis.close();
						bis.close();
						baos.close();
						return;
					}

					bitmap = BitmapFactory.decodeByteArray( image, 0, image.length );
					
					// ----- ストリームを破棄する
					fis.close();
					bis.close();
					baos.close();

					// ビットマップがnullではない場合
					if( bitmap != null ) {
						Tile.this.response = ResponseType.Exist;
						flg = false;
					}
				}
				// ファイルが存在しない場合
				else {
					// オンラインじゃない場合
					if( Tile.this.online == false ) {
						// A missing file while offline settles the tile as None; a file that
						// exists but fails to decode leaves it Still.
						Tile.this.response = ResponseType.None;
					}
				}

				// オンラインの場合
				if( Tile.this.online == true ) {
					// ファイルを取得出来てない場合
					if( flg == true ) {
						// キャンセルの場合
						if( this.cancel == true ) {
							return;
						}

						// 対象からファイルを読み込む
						HttpClient httpClient = new DefaultHttpClient();
						try {

						// HttpGetの生成
						HttpGet request = new HttpGet( Tile.this.url + Tile.this.directoryPath );

						// HTTPリクエストを行う
						HttpResponse res = httpClient.execute( request );
						InputStream os = null;
						// Statuses other than 200 and 404 leave the state Still and bitmap null,
						// so save does nothing.
						int status = res.getStatusLine().getStatusCode();

						// レスポンスを受け取る
						switch( status ) {
						// 200の場合
						case 200:
							// レスポンスの内容を取得する
							os = res.getEntity().getContent();

							// キャンセルの場合
							if( cancel == true ) {
								os.close();
								return;
							}

							bitmap = BitmapFactory.decodeStream( os );

							// ビットマップがnullではない場合
							if( bitmap != null ) {
								Tile.this.response = ResponseType.Exist;
							}

							os.close();
							
							// キャンセルの場合
							if( cancel == true ) {
								
								// ビットマップがnullではない場合
								if( bitmap != null ) {
									// A load cancelled after decoding resets the state to Still so
									// the tile can be fetched again.
									Tile.this.response = ResponseType.Still;
									
									// ビットマップがリサイクルされていない場合
									if( bitmap.isRecycled() == false ) {
										bitmap.recycle();
									}
								}
								return;
							}
							
							break;

						// 404の場合
						case 404:
							Tile.this.response = ResponseType.None;
							break;
						default:
							break;
						}

						// ファイルの保存
						Tile.this.save( bitmap );
						}
						finally {
							httpClient.getConnectionManager().shutdown();
						}
					}
				}
			}
			catch( OutOfMemoryError e ) {
				// ファイルパスを出力する
				Log.v( "out", path );
				Tile.this.response = ResponseType.None;
				
				System.gc();
			}
			catch( Exception e ) {
				// スタックトレース出力
				new GAException(e).printStackTrace();
			}

			// A cancellation noticed late still discards the bitmap, so finish receives null.
			if( cancel == true && bitmap != null ) {
				Tile.this.response = ResponseType.Still;
				
				// ビットマップがリサイクルされていない場合
				if( bitmap.isRecycled() == false ) {
					bitmap.recycle();
					bitmap = null;
				}
			}
			
			Tile.this.finish( bitmap );
		}
	}

	Tile( int level, int row, int column ) {
		this.level = level;
		this.row = row;
		this.column = column;
	}

	ResponseType getResponseType() {
		return this.response;
	}

	void setResponseType( ResponseType type ) {
		this.response = type;
	}

	void setTileListener( TileListener listener ) {
		this.listener = listener;
	}

	/**
	 * Returns null unless the tile has no response yet and either has no thread or is not loading.
	 */
	TileThread getThread() {
		// ----- 既定値の設定
		TileThread thread = null;
		
		// 返答タイプがStillで、タイルのローディングフラグが無効の場合
		if( this.response == ResponseType.Still && (this.thread != null ? !this.loading : true)) {
			thread = new TileThread();
			this.thread = thread;
		}
		
		return thread;
	}

	/**
	 * Flags the running thread, which checks the flag between steps, and detaches it from the
	 * tile.
	 */
	void cancel() {
		if( this.thread != null ) {
			this.thread.cancel = true;
		}
		
		this.thread = null;
		this.ignore = true;
	}

	/**
	 * Keeps the first image: a bitmap arriving when tileImage is already set is recycled. The
	 * finally block clears loading and notifies the listener even after an OutOfMemoryError,
	 * passing tileImage, which can be null.
	 */
	protected void finish( Bitmap bitmap ) {

		// 処理の実行
		try {
			if( this.tileImage == null ) {
				if( bitmap != null ) {
					this.tileImage = new BitmapDrawable( bitmap );
				}
			}
			else {
				// ビットマップがnullではない場合
				if( bitmap != null ) {
					bitmap.recycle();
				}
			}
		}
		catch( OutOfMemoryError e) {
			// メモリ不足の場合もリスナーへ通知する
		}
		finally {
			this.loading = false;
			
			// タイルリスナーがnullではない場合、通知する
			if( this.listener != null ) {
				this.listener.finishImageDownload( this, this.tileImage );
			}
		}
	}

	/**
	 * Locks on the tile, creates parent directories and writes the bitmap at quality 100, as JPEG
	 * when the path contains jpeg or jpg and as PNG otherwise.
	 */
	private void save( Bitmap bitmap ) {
		// ロックを掛ける
		synchronized(this) {

			// タイル収集先がnullではなく、ビットマップがnullではない場合
			if( this.saveRootPath != null && bitmap != null ) {

				try {
					// ----- 既定値の設定
					File file = null;

					// ----- 保存処理の実行
					// ディレクトリパス
					String path = this.saveRootPath + this.directoryPath;
					file = new File( path );

					// ファイルが存在しない場合
					if( file.exists() == false ) {

						// ファイルの親が作成できなかった場合のループ
						for( int i = 0; false == file.getParentFile().mkdirs(); ) {

							// 5回まで再試行する
							if( ++i > 5 ) {
								break;
							}
						}

						// Reached after at most six mkdirs attempts, whatever their outcome.
						file.createNewFile();
					}
					
					// フォーマットの調整
					Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
					
					if( path.contains("jpeg") == true || path.contains("jpg") == true ) {
						format = Bitmap.CompressFormat.JPEG;
					}

					FileOutputStream fos = new FileOutputStream( path );
					try {
						bitmap.compress( format, 100, fos );
						fos.flush();
					}
					finally {
						fos.close();
					}
				}
				catch( Exception e ) {
					// スタックトレースを出力する
					new GAException(e).printStackTrace();
				}
			} // タイル収集先がnullではないifの終了
		} // syncronizedの終了
	}

	@Override
	public boolean equals( Object zoom ) {
		Tile tile = (Tile)zoom;
		
		return tile != null &&
				this.level == tile.level &&
				this.column == tile.column &&
				this.row == tile.row;
	}

	/**
	 * Uses the same three fields as equals, e.g. level 1, row 2, column 3 gives 65536 + 512 + 3 =
	 * 66051.
	 */
	@Override
	public int hashCode() {
		return (this.level << 16) | (this.row << 8) | ( this.column );
	}

	/**
	 * Cancels loading, recycles the image bitmap if it is still live and drops the drawable.
	 */
	@Override
	public void destroy() throws DestroyFailedException {

		// スレッドを中断する
		this.cancel();

		// 画像のリサイクルを実施する
		if( this.tileImage != null ) {
			// ----- 既定値の設定
			Bitmap bitmap = this.tileImage.getBitmap();
			
			// ビットマップがリサイクルされていない場合
			if( bitmap.isRecycled() == false ) {
				bitmap.recycle();
			}
		}
		
		// 画像をnullにする
		this.tileImage = null;
	}

	@Override
	public boolean isDestroyed() {
		return false;
	}
}
