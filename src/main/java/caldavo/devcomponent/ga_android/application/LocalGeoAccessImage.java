package caldavo.devcomponent.ga_android.application;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Executors;

import javax.security.auth.DestroyFailedException;

import caldavo.devcomponent.ga_android.exception.GAException;
import caldavo.devcomponent.ga_android.exception.GAExceptionManager;
import caldavo.devcomponent.ga_android.utility.XmlNode;
import caldavo.devcomponent.ga_android.utility.async.BaseAsyncTask;
import caldavo.devcomponent.ga_android.utility.jni.OfflineRendererManager;
import caldavo.devcomponent.ga_android.utility.jni.info.FontInfo;

/**
 * <ja>
 * AMoYMapViewにセットするローカル向けGeoAccessImageを生成するためのクラスです。
 * </ja>
 * <en>
 * This class generates GeoAccessImage for local usage to setting "AMoYMapView".
 * </en>
 */
public class LocalGeoAccessImage extends GeoAccessImage {
	private static final long serialVersionUID = 2990300459444538453L;

	private FontInfo[] fontInfos = null;

	/**
	 * <ja>ローカル向け画像用クラスのコンストラクタです。
	 * </ja>
	 * <en>
	 * This is a constructor of image class for local usage.
	 * </en>
	 */
	public LocalGeoAccessImage() throws Exception{
		super();
	}
	/**
	 * <ja>ローカル向け画像用クラスのコンストラクタです。
	 * @param xml 画像用クラスを構築するために必要となるXML。
	 * </ja>
	 * <en>
	 * This is a constructor of image class for local usage.
	 * @param xml XML which is necessary to generates image class.
	 * </en>
	 */
	public LocalGeoAccessImage(String xml) throws Exception{
		this();
		this.deserialize(xml);
	}
	public LocalGeoAccessImage(XmlNode xml) throws Exception{
		this();
		this.deserialize(xml);
	}

	/**
	 * The path is stored only if the file exists. A null path is reported with code 1400701 and a
	 * missing file with 1400103, both under the name "path", and url is left unchanged in either
	 * case.
	 */
	public void setGAManagementTablePath(String strURL) throws GAException{
		int ecode = -1;
		if(strURL != null){
			File f = new File(strURL);
			if(f.exists()){
				this.url = strURL;
				ecode = 0;
			}else
				ecode = 1400103;
		}else
			ecode = 1400701;

		if(ecode > 0){
			StackTraceElement[] el = new Throwable().getStackTrace();
			StackTraceElement st = el[0];
			GAExceptionManager exceptionManager = GAExceptionManager.getInstance();
			exceptionManager.throwGAException(st, new String[] {"path"}, ecode);
		}

	}

	public String getGAManagementTablePath(){
		return this.url;
	}

	/**
	 * <ja>
	 * ローカル向けクラスであるこのジェネレータで使用するフォントの情報を設定します。<br>
	 * 各フォントのエイリアス名とフォントファイルのパスがOfflineRendererManagerに設定されます。
	 * @param fontInfo FontInfo型の配列
	 * </ja>
	 * <en>
	 * Set information of fonts to use for this generator which is a class for local usage.<br>
	 * The alias name and the font path of each font are passed to OfflineRendererManager.
	 * @param fontInfo FontInfo type array
	 * </en>
	 */
	public void setFontInfo(FontInfo[] fontInfo) {
		// Each font is registered with OfflineRendererManager. A null array registers nothing, and
		// nothing here unregisters fonts set by an earlier call.
		this.fontInfos = fontInfo;
		if(this.fontInfos != null){
			for(FontInfo info : this.fontInfos){
				OfflineRendererManager.setFont(info.getAlias(), info.getPath());
			}
		}
	}

	/**
	 * <ja>
	 * 設定されたフォントの情報を取得します。
	 * </ja>
	 * <en>
	 * Get the set font information.
	 * </en>
	 */
	public FontInfo[] getFontInfo(){
		return this.fontInfos;
	}

	synchronized public void onResult(BaseAsyncTask<?, ?, ?> process) {
		long stop = System.currentTimeMillis();
		Log.v("計測", "シリアライズ = "+(stop-this.start)+"ミリ秒 / "+this.gsdbLayers.size()+"レイヤ");

		this.isFirst = true;
		// The executor is a single thread for the life of this object, so renders run one at a
		// time in submission order.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		if (future != null) {
			try {
				// cancel(false) drops a render that is still queued but does not interrupt one
				// already running.
				future.cancel(false);
			} catch (Exception e) {}
		}
		if (!isDestroyed()){
			requestParameter = (String)process.getResult();
			// A null result submits nothing, and the previous render has already been cancelled
			// above.
			if(requestParameter != null){
				RendererRunnable runnable = new RendererRunnable();
				runnable.requestParameter = requestParameter;
				future = executor.submit(runnable);
			}
		}
	}

	public void destroy() throws DestroyFailedException{
		super.destroy();

		// OfflineRendererManager is called statically, so closing it here is not limited to this
		// instance. It runs after the base class teardown.
		OfflineRendererManager.close();
	}

	class RendererRunnable implements Runnable {
		String requestParameter = null;
		Bitmap bitmap = null;
		public void run() {
			// Locks the same monitor as onResult, so a render never overlaps with a new request
			// being set up.
			synchronized(LocalGeoAccessImage.this){
				Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
				int sno = OfflineRendererManager.draw(bitmap, requestParameter);
				// A 0 from draw is treated as 4940, the only code for which the bitmap is sent.
				// Any other code is sent with a null bitmap.
				if(sno == 0){
					sno = 4940;
				}
				// Thread.interrupted also clears the interrupt flag. An interrupted render
				// recycles its bitmap and sends no message.
				if(!Thread.interrupted()){
					if(sno != 4940){
						bitmap.recycle();
						bitmap = null;
					}
					handler.sendMessage(handler.obtainMessage(sno, bitmap));
				}
				else{
					bitmap.recycle();
				}
			}
		}
	}
}
