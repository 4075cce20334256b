package caldavo.devcomponent.ga_android.exception;

import android.util.Log;

import java.io.Serializable;

import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

/**
 * 例外オブジェクトです。	
 */
public class GAException extends Exception implements Serializable{

	private static final long serialVersionUID = 1148511246919102089L;

	/**
	 * 例外IDを取得します。
	 * @return 例外ID
	 */
	public int getId(){
		return this.id;
	}
	
	/**
	 * 例外名を取得します。
	 * @return 例外名
	 */
	public String getName(){
		return this.name;
	}
	
	/**
	 * 例外詳細を取得します。
	 * @return 例外詳細
	 */
	public String getDetail(){
		return this.detail;
	}
	
	/**
	 * 例外解決方法を取得します。
	 * @return 例外解決方法
	 */
	public String getSolution(){
		return this.solution;
	}
	
	/**
	 * この例外のエラーモードを取得します。
	 * @return エラーモード
	 */
	public int getErrorMode(){
		return this.errorMode;
	}
	
	/**
	 * コンストラクタ
	 * @param id ID
	 * @param name 例外名
	 * @param detail 例外詳細
	 * @param solution 解決方法
	 * @param errorMode エラーモード
	 */
	public GAException(int id, String name, String detail, String solution, int errorMode){
		this();
		this.id = id;
		this.name = name;
		this.detail = detail;
		this.solution = solution;
		this.errorMode = errorMode;
	}
	
	/**
	 * plainコンストラクタ
	 */
	public GAException(){
		super();
	}
	
	/**
	 * コンストラクタ
	 * @param e 元になる例外
	 */
	public GAException(Exception e){
		// A non-GA exception gets id -1, which makes printStackTrace skip the detail log. A
		// GAException keeps its id and texts. Only the stack trace is taken, not the message or
		// cause.
		this();
		this.id = -1;
		setStackTrace(e.getStackTrace());
		if(e instanceof GAException){
			GAException gae = (GAException)e;
			this.id = gae.getId();
			this.name = gae.getName();
			this.detail = gae.getDetail();
			this.solution = gae.getSolution();
			this.errorMode = gae.getErrorMode();
		}
	}
	
	/**
	 * コンストラクタ
	 * @param node 例外リソースから取得されるXmlNode
	 */
	GAException(XmlNode node){
		this();
		// Tag names match case-insensitively and unknown tags are ignored. id comes from the
		// node's ID attribute. A non-numeric ERRORMODE throws NumberFormatException.
		for(XmlAttribute attribute:node.getAttributes()){
			if(attribute.getKey().toUpperCase().equals("ID")){
				this.id = Integer.parseInt(attribute.value);
			}
		}
		for(XmlNode child:node.getChildNodes()){
			String tagName = child.getTagName().toUpperCase();
			if(tagName.equals("NAME")){
				this.name = child.innerText;
			}else if(tagName.equals("DETAIL")){
				this.detail = child.innerText;
			}else if(tagName.equals("SOLUTION")){
				this.solution = child.innerText;
			}else if(tagName.equals("ERRORMODE")){
				this.errorMode = Integer.parseInt(child.innerText);
			}
		}
	}
	
	/**
	 * These defaults describe a missing exception_list.xml and are what the plain constructor
	 * carries.
	 */
	private int id = 1400100;
	
	private String name = "設定ファイルエラー";
	
	private String detail = "エラーリストファイルが見つかりません。";
	
	private String solution = "jarファイル内に「exception_list.xml」が含まれているか確認してください。";
	
	private int errorMode = 2;
	
	/**
	 * ログ用タグ
	 */
	final static String TAG = "GA_EXCEPTION";
	
	/**
	 * この例外のスタックトレースを表示します。
	 */
	@Override
	public void printStackTrace(){
		super.printStackTrace();
		if(-1 < id){
			Log.e(TAG, "ExceptionID\t:" + id);
			Log.e(TAG, "Name\t\t:"+ name);
			Log.e(TAG, "Detail\t\t:" + detail);
			Log.e(TAG, "Solution\t:" + solution);
		}
	}
}
