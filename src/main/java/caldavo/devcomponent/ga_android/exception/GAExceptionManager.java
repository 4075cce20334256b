/*
 * Loads an XML list of exception definitions from a classpath resource into a lazily created
 * singleton. It then throws a GAException built from the entry whose ID attribute matches a
 * requested code. Construction reads the whole resource as UTF-8 into one string and parses it. A
 * missing resource yields the default GAException, and any other failure is wrapped.
 * throwGAException logs the caller's location and parameters before throwing. The int constants
 * are the codes callers pass in.
 */
package caldavo.devcomponent.ga_android.exception;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlDocument;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * GA例外情報を保管・管理・例外throwを行うクラスです。
 */
public class GAExceptionManager {
	
	private static GAExceptionManager gaExceptionManager;
	
	/**
	 * 取得します。
	 * @return インスタンス
	 * @throws GAException GAException
	 */
	public static GAExceptionManager getInstance() throws GAException{
		// Not synchronized. If the constructor throws, the field stays null and the next call
		// tries to load again.
		if(gaExceptionManager == null){
			gaExceptionManager = new GAExceptionManager();
		}
		return gaExceptionManager;
	}
	
	private GAExceptionManager() throws GAException{
		exceptionDocument = null;
		GAException gae = null;
		InputStream stream = null;
		try{
			ClassLoader cl = this.getClass().getClassLoader();
			// Resolved from the class loader root, so the file must be packaged under exactly this
			// path.
			stream = cl.getResourceAsStream(FILE_NAME);
			if(stream != null){
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream,"UTF-8"));
				StringBuffer buffer = new StringBuffer();
				String str = null;
				// readLine drops line terminators, so lines are joined with no separator and
				// newlines inside text content are lost.
				while((str=reader.readLine())!=null){
					buffer.append(str);
				}
				String xml = buffer.toString();
				exceptionDocument = new XmlDocument(xml);
			}else{
				gae = new GAException();
			}
		}catch(Exception e){
			gae = new GAException(e);
		}finally{
			if(stream != null){
				try{
					stream.close();
				}catch(IOException e){
				}
			}
		}
		// Thrown only after finally has closed the stream.
		if(gae != null){
			throw gae;
		}
	}

	/**
	 * throwします。
	 * @param stackTrace スタックトレース
	 * @param parameters 引数情報
	 * @param id ID
	 * @throws GAException 例外
	 */
	public void throwGAException(StackTraceElement stackTrace,String[] parameters,int id) throws GAException{
		// Linear search: the first Exception element in document order whose ID attribute (any
		// case) parses to id wins. A non-numeric ID on an earlier element throws
		// NumberFormatException.
		XmlNode[] exceptions = exceptionDocument.getElementsByTagName("Exception");
		GAException gae = null;
		for(XmlNode node:exceptions){
			XmlAttribute[] attributes = node.getAttributes();
			for(XmlAttribute attribute:attributes){
				String key = attribute.getKey().toUpperCase();
				if(key.equals("ID")){
					if(Integer.parseInt(attribute.value) == id){
						gae = new GAException(node);
						break;
					}
				}
			}
			if(gae != null){
				break;
			}
		}
		// If no entry has this id, nothing is logged and the method returns without throwing, so
		// callers relying on a throw must pass a defined id.
		if(gae != null){
			Log.e(GAException.TAG,"File\t:" + stackTrace.getFileName());
			Log.e(GAException.TAG,"Method\t:" + stackTrace.getMethodName());
			Log.e(GAException.TAG,"Line\t:" + stackTrace.getLineNumber());
			if(parameters != null){
				for(String parameter:parameters){
					Log.e(GAException.TAG,"Parameter\t:"+parameter);	
				}
			}
			throw gae;
		}
	}
	
	/**
	 * Once an instance exists it always holds a parsed document, because every failing path in the
	 * constructor throws.
	 */
	private XmlDocument exceptionDocument;
	
	/**
	 * エラーファイルパス
	 */
	private static final String FILE_NAME = "assets/exception_list.xml";
	
	/**
	 * 設定ファイルエラー0
	 */
	public static final int SETTING_FILE_ERROR_0 = 1400100;
	/**
	 * 設定ファイルエラー1
	 */
	public static final int SETTING_FILE_ERROR_1 = 1400101;
	/**
	 * 設定ファイルエラー2
	 */
	public static final int SETTING_FILE_ERROR_2 = 1400102;
	/**
	 * 設定ファイルエラー3
	 */
	public static final int SETTING_FILE_ERROR_3 = 1400103;
	/**
	 * 設定ファイルエラー4
	 */
	public static final int SETTING_FILE_ERROR_4 = 1400103;
	/**
	 * システムエラー1
	 */
	public static final int SYSTEM_ERROR_1 = 1400001;
	/**
	 * システムエラー2
	 */
	public static final int SYSTEM_ERROR_2 = 1400002;
	/**
	 * システムエラー3
	 */
	public static final int SYSTEM_ERROR_3 = 1400003;
	/**
	 * 接続エラー0
	 */
	public static final int CONNECTION_ERROR_0 = 1400200;
	/**
	 * 接続エラー1
	 */
	public static final int CONNECTION_ERROR_1 = 1400201;
	/**
	 * 接続エラー2
	 */
	public static final int CONNECTION_ERROR_2 = 1400202;
	/**
	 * ステートメントエラー0
	 */
	public static final int STATEMENT_ERROR_0 = 1400400;
	/**
	 * ステートメントエラー1
	 */
	public static final int STATEMENT_ERROR_1 = 1400401;
	/**
	 * ステートメントエラー2
	 */
	public static final int STATEMENT_ERROR_2 = 1400402;
	/**
	 * ステートメントエラー3
	 */
	public static final int STATEMENT_ERROR_3 = 1400403;
	/**
	 * IOエラー1
	 */
	public static final int IO_ERROR_1 = 1400501;
	/**
	 * IOエラー2
	 */
	public static final int IO_ERROR_2 = 1400502;
	/**
	 * 引数エラー0
	 */
	public static final int PARAMETER_ERROR_0 = 1400700;
	/**
	 * 引数エラー1
	 */
	public static final int PARAMETER_ERROR_1 = 1400701;
	/**
	 * 引数エラー2
	 */
	public static final int PARAMETER_ERROR_2 = 1400702;
	/**
	 * 引数エラー3
	 */
	public static final int PARAMETER_ERROR_3 = 1400703;
	/**
	 * 引数エラー4
	 */
	public static final int PARAMETER_ERROR_4 = 1400704;
	/**
	 * 引数エラー5
	 */
	public static final int PARAMETER_ERROR_5 = 1400705;
	/**
	 * 引数エラー6
	 */
	public static final int PARAMETER_ERROR_6 = 1400706;
}
