/*
 * Builds an XmlNode tree from XML text with Android's pull parser and moves it to and from files.
 * load reads a UTF-8 file into text for parserXml, which feeds the inherited parseXml. save writes
 * the inherited serialize output. Both catch their exceptions, print them and return false.
 */
package caldavo.devcomponent.ga_android.utility;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlDocument extends XmlNode {

	
	/**
	 * コンストラクタ 
	 */
	public XmlDocument(){
		super();
	}

	/**
	 * コンストラクタ 
	 */
	public XmlDocument(String xml){
		this();
		
		parserXml(xml);
	}

	public void parserXml(String xml){
		if(xml == null) return;

		XmlPullParser pullParser = Xml.newPullParser();				
		
		ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
		
		try {
			// A null encoding leaves the parser to work it out from the bytes, which getBytes made
			// in the platform default charset.
			pullParser.setInput(is, null);
			parseXml(pullParser);
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	
	public boolean load(String filePath){
		File file = new File(filePath);
		
		boolean ret = false;
		InputStream	in_s = null;
		BufferedReader in = null;
		try {
			in_s = new FileInputStream(file);
			in = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
			
			StringBuffer readText = new StringBuffer();
			
			for(;;) {
				String st = in.readLine();
				if(st == null) break;
				readText.append(st);
				readText.append("\n");
			}
			this.parserXml(readText.toString());
			
			// True once the file is read, even if parsing failed, because parserXml only prints
			// its exception.
			ret = true;
			
			in_s.close();
			in.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader also closes the file stream; the stream is closed alone only
				// if the reader was never built.
				if(in != null) in.close();
				else if(in_s != null) in_s.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public boolean save(String savePath){
		boolean ret = false;
		
		try {
			//file作成
			File saveFile = new File(savePath);
			File parentDir = saveFile.getParentFile();
			if(parentDir != null){
				parentDir.mkdirs();
			}
			saveFile.createNewFile();

			String xml = serialize();

			//ファイルへXMLを出力
			FileWriter fw = new FileWriter(saveFile);
			try {
				// FileWriter replaces any existing content, so createNewFile matters only when the
				// file is new.
				fw.write(xml);		
			} finally {
				fw.close();
			}
			
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
}
