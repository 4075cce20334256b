/*
 * Holds one element of a parsed XML tree: its tag name, attributes, inner text and child nodes. It
 * can build itself from an XmlPullParser or write itself back out as markup. parseXml consumes
 * pull-parser events recursively. The first start tag fixes the node's own tag name and
 * attributes, each start tag with a different name spawns a child that keeps reading from the same
 * parser, and the node's own end tag hands control back to its parent. getElementsByTagName walks
 * the resulting tree depth-first, and serialize emits it back with attribute values and text
 * escaped.
 */
package caldavo.devcomponent.ga_android.utility;

import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

/**
 * <H2>XMLノードクラス</H2>
 */
public class XmlNode extends DefaultHandler{
	
	/** タグ名 */
	protected String tagName = null;
	/** 属性リスト */
	protected ArrayList<XmlAttribute> attributes = new ArrayList<XmlAttribute>();
	/** 内部のテキスト */
	public String innerText = null;
	/** 子ノードリスト */
	protected ArrayList<XmlNode> childNodes = new ArrayList<XmlNode>();

	/**
	 * コンストラクタ
	 */
	protected XmlNode() {
		// Leaves tagName null, so parseXml takes the name of the first start tag it meets as this
		// node's own.
		super();
	}
	
	/**
	 * コンストラクタ
	 * @param tagName		タグの名前
	 * @param innerText		内部テキスト
	 */
	public XmlNode(String tagName, String innerText) {
		super();
		this.tagName = tagName;
		this.innerText = innerText;
	}
	
	/**
	 * タグ名を取得
	 * @return タグ名
	 */
	public String getTagName(){
		return tagName;
	}
	
	/**
	 * 内部のテキストを取得
	 * @return 内部のテキスト
	 */
	public String getInnerText(){
		return innerText;
	}
	
	/**
	 * 属性を取得
	 * @return 属性リスト
	 */
	public XmlAttribute[] getAttributes(){
		// toArray fills a new array, so replacing entries in the returned array leaves the node's
		// list unchanged, though the attribute objects themselves are shared.
		return attributes.toArray(new XmlAttribute[attributes.size()]);
	}
	
	/**
	 * 子ノードを取得
	 * @return 子ノードリスト
	 */
	public XmlNode[] getChildNodes(){
		return childNodes.toArray(new XmlNode[childNodes.size()]);
	}
	
	/**
	 * 子ノードの数を取得
	 * @return 子ノードの数
	 */
	public int getChildNodeCount(){
		return childNodes.size();
	}
	
	/**
	 * 子ノードを取得
	 * @param index 子ノードの位置
	 * @return 子ノード
	 */
	public XmlNode getChildNode(int index){
		// Throws IndexOutOfBoundsException for an index outside 0 to getChildNodeCount() minus
		// one.
		return childNodes.get(index);
	}
	
	/**
	 * 引数のタグ名で所有するノードの中に存在するノードを全て取得
	 * @param tagName タグ名
	 * @return タグ名と一致するノードの配列
	 */
	public XmlNode[] getElementsByTagName(String tagName){
		ArrayList<XmlNode>	matchNodeList = new ArrayList<XmlNode>();
		
		// Both names are upper-cased before comparing, so matching ignores case: searching "item"
		// finds both <Item> and <ITEM>.
		String upperName = tagName.toUpperCase();
		
		//自身のタグ名と一致した場合、自身のノードをリストに追加
		if(this.tagName != null && this.tagName.toUpperCase().equals(upperName)){
			matchNodeList.add(this);
		}
		
		//全ての子ノードを走査
		for (XmlNode childNode : childNodes) {
			XmlNode[] results = childNode.getElementsByTagName(tagName);
			for (XmlNode node : results) {
				matchNodeList.add(node);
			}
		}
		
		return matchNodeList.toArray(new XmlNode[matchNodeList.size()]);
	}
	
	/**
	 * XMLにシリアライズ
	 * @return 現在のXMLノードをシリアライズしたテキスト
	 */
	public String serialize(){
		StringBuilder builder = new StringBuilder();
		
		//先頭タグを追加
		builder.append("<");
		builder.append(tagName);
		
		//属性を追加
		for (XmlAttribute attribute : attributes) {
			builder.append(" ");
			builder.append(attribute.getKey());
			builder.append("=\"");
			builder.append(escapeXml(attribute.getValue()));
			builder.append("\"");
		}
		builder.append(">");
		
		//子ノードを先に挿入
		for (XmlNode childNode : childNodes) {
			// Children are written before the inner text, so a node with child <b> and text "x"
			// comes out as <a><b></b>x</a>.
			builder.append(childNode.serialize());
		}
		
		//内部のテキストを追加
		if(innerText != null){
			builder.append(escapeXml(innerText));
		}
		
		//末尾タグを追加
		builder.append("</").append(tagName).append(">");
		
		//戻り値を返す
		return builder.toString();
	}
	
	/**
	 * XML特殊文字をエスケープ
	 * @param text 対象文字列
	 * @return エスケープ後の文字列
	 */
	public static String escapeXml(String text){
		if(text == null){
			return null;
		}
		// The ampersand is replaced first, because replacing it after the others would turn the
		// "&" of "&lt;" into "&amp;lt;". For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;,
		// and apostrophes pass through unchanged.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * XMLの解析
	 * @param xmlRead XmlPullParser
	 */
	protected void parseXml(XmlPullParser xmlRead) {
		try {
			// Starts from the parser's current event, so a child created on a START_TAG first sees
			// that same tag and takes it as its own.
			int eventType = xmlRead.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					
					String parserTagName = xmlRead.getName();
					
					//親タグが設定されていない場合、自身のタグ名を利用
					if (tagName == null) {
						tagName = parserTagName;
					}
					
					//読み込んだタグ名と自身のタグ名が一致した場合、属性を読み込み
					if (parserTagName.equals(tagName)) {
						int attributeCount = xmlRead.getAttributeCount();
						for (int i = 0; i < attributeCount; i++) {
							String attributeName = xmlRead.getAttributeName(i);
							String attributeValue = xmlRead.getAttributeValue(i);
							XmlAttribute attribute = new XmlAttribute(attributeName, attributeValue);
							attributes.add(attribute);
						}
					} else {
						//読み込んだタグとは一致しない場合、子ノードとして処理
						XmlNode childNode = new XmlNode ();
						// The child advances the shared parser up to its own end tag and returns
						// there, so the next() call at the bottom of the loop moves past that end
						// tag.
						childNode.parseXml(xmlRead);
						childNodes.add(childNode);
					}
					
					break;

				case XmlPullParser.TEXT:
					
					//内部のテキストを読み込み
					String text = xmlRead.getText();
					// Newlines and tabs are stripped but spaces are kept, and each TEXT event
					// replaces the earlier value rather than appending to it.
					text = text.replace("\n", "");
					text = text.replace("\t", "");
					innerText = text;
					
					break;
					
				case XmlPullParser.END_TAG:
					
					String endTagName = xmlRead.getName();
					
					//タグ名が一致した場合終了
					if(endTagName.equals(tagName)){
						// Returning here leaves the parser positioned on this node's end tag, and
						// an end tag with any other name is passed over.
						return;
					}
					
					break;
				}
				
				eventType = xmlRead.next();
			}
		} catch (Exception e) {
			// Parse errors are printed and swallowed, leaving the node with whatever was read
			// before the failure.
			e.printStackTrace();
		}
	}
}
