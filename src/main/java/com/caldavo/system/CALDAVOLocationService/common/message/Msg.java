/*
 * Finds a message in the app's XML resource by element name and turns literal backslash-n pairs
 * into line breaks. It then appends an optional suffix and fills the {0}, {1}, … placeholders from
 * an array. An empty id returns an empty string. An unknown id or any failure returns a fixed
 * not-found text, so no exception reaches the caller.
 */
package com.caldavo.system.CALDAVOLocationService.common.message;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.caldavo.system.CALDAVOLocationService.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Msg {
	
	/**
	 * メッセージIDからリソースファイルに保存されている
	 * メッセージ文字列を取り出します。
	 * @param ctx コンテキスト
	 * @param id メッセージID
	 * @param pext メッセージ末尾に加える文字列
	 * @param params メッセージに変換する値
	 * @return メッセージ文字列
	 */
	public static String GetMessage(Context ctx, String id, String pext, String[] params) {
		try {
			String d = null;
			int imax = 0;
			String metaStr;
			
			// nullチェック
			if(StringUtils.isEmpty(id)) {
				return "";
			}
			
			XmlResourceParser xml = ctx.getResources().getXml(R.xml.message);
			if(xml == null) {
				return "メッセージが見つかりません。";
			}
			try {
			int	eventType = xml.getEventType();
			// 1 is XmlPullParser.END_DOCUMENT. The scan stops there or at the first element whose
			// name equals id.
			while( 1 != eventType ) {
				
				// 現在の要素名からタグか要素かを判断
				if( XmlPullParser.START_TAG == eventType){	// 開始要素のみ対象とする
					
					// property elements are skipped, so the id "property" never matches.
					if ( false == xml.getName().equals("property") ) {	// propertyタグは対象外とする
						String s = xml.getName();	// 要素名取得
						// The text is read before the name is compared. If any scanned element has
						// child elements, nextText throws, and the outer catch returns the
						// not-found text.
						String v = xml.nextText();	// 要素値取得
						if(s.equals(id)) {
							d = v;
							break;
						}
					}
				}
				eventType=xml.next();
			}
			} finally {
				// Closing in finally releases the parser even when the scan throws.
				xml.close();
			}
			if( null == d ){
				return "メッセージが見つかりません。";
			}

			// 改行文字を変換
			d = _cnvNewLine(d);
			
			if(pext != null){
				// The suffix is added before substitution, so placeholders inside pext are filled
				// too.
				d += pext;
			}
			
			if(params != null){
				imax = params.length;
				if(imax > 0){
					int i = 0;
					for (String param : params) {
						if(param == null){
							// Null entries leave their placeholder unfilled: for {"a", null, "b"}, "b" fills {2}.
							i++;
							continue;
						}
						// For i = 1 the regex is \{1\}, which matches every literal "{1}".
						// quoteReplacement keeps any $ or \ in param literal.
						metaStr = "\\{" + i + "\\}";
						d = d.replaceAll(metaStr, Matcher.quoteReplacement(param));
						i++;
					}
				}
			}
			return d;
		}
		catch (Exception e) {
			return "メッセージが見つかりません。";
		}
		
	}

	/**
	 * \\nを改行文字に置き換えます。
	 * @param pMsg メッセージ文字列
	 * @return 変換後メッセージ文字列
	 */
	private static String _cnvNewLine(String pMsg) throws Exception{
		try {
			
			List<String> lst = new ArrayList<String>();
			
			int sp = 0;
			int pos = 0;
			String str = null;
			while(true){
				// This looks for a backslash followed by n, not for a newline. Literal "a\nb"
				// splits into "a" and "b" and is joined back with a real line break.
				pos = pMsg.indexOf("\\n");
				if(pos == -1){
					lst.add(pMsg);
					break;
				}
				
				str = pMsg.substring(0, pos);
				lst.add(str);
				sp = pos + 2;
				pMsg = pMsg.substring(sp);
			}
			
			String d = null;
			for(String row: lst){
				// No separator is added while d is still empty, so leading pieces collapse.
				// Literal "\n\nx" becomes "x", not two blank lines and then x.
				if( d != null && d.length() > 0){
					d = d + "\n" + row;
				}
				else{
					d = row;
				}
			}
			return d;
		}
		catch (Exception e) {
			throw e;
		}
	}

}
