/*
 * Appends the puzzles for one ident to UIApplication.listOfPuzzles by SAX-parsing a per-ident
 * feed. It prefers a copy cached in UIApplication.prefs, otherwise fetches over HTTP, and after an
 * exception tries the cache again. In master app mode a cached parse also loads the categories
 * through CategoriesParser when none are loaded.
 */
package com.renrimex.parsers;

import android.content.Context;
import android.util.Log;

import com.renrimex.UIApplication;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleListItem;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class PuzzlesParser extends DefaultHandler {

	PuzzleListItem tempPuzzleItem;
	int puzzleCounter=0;
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException, NumberFormatException {

		// Unlike CategoriesParser, the list is created only when null, so puzzles from successive
		// parses accumulate.
		if (qName.equalsIgnoreCase("category")) {
			if (UIApplication.listOfPuzzles == null) {
				UIApplication.listOfPuzzles = new ArrayList<PuzzleListItem>();
			}
		}else if (qName.equalsIgnoreCase("puzzle")) {
			if (UIApplication.listOfPuzzles != null) {
				// The first argument is the list size before adding, so the first puzzle gets 0
				// and the third gets 2. Attributes 2, 0 and 1 are read by position, and the feed
				// must keep that order.
				tempPuzzleItem = new PuzzleListItem(UIApplication.listOfPuzzles.size(), attributes.getValue(attributes.getQName(2)
							.toString()),
							attributes.getValue(attributes.getQName(0)
							.toString()),
							attributes.getValue(attributes.getQName(1)
									.toString()));
				
				UIApplication.listOfPuzzles.add(tempPuzzleItem);
				
			}
		}
	}

	public int parseXML(Context con, String ident) throws Exception {

		int result = 0;
		
		// For ident "7" the cache key is "7_puzzle_xml".
		String cacheFileName = ident+"_puzzle_xml";
		
		String xmlURL = "http://puzzlefeed.example/Puzzles/getAllCategories.php?id=" +ident;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser saxParser = spf.newSAXParser();

		XMLReader xr = new ParserAdapter(saxParser.getParser());
		xr.setContentHandler(this);
		 
		try {
			Utils.saveXMLFromServer(xmlURL, cacheFileName);
			
			if (Utils.checkIfCacheFileExist(cacheFileName)) {
				xr.parse(new InputSource(new 
						StringReader(UIApplication.prefs.getString(cacheFileName, ""))));
			
				
				if (UIApplication.MASTER_APP_MODE) {
					if (UIApplication.listOfAllCategories == null || UIApplication.listOfAllCategories.size()<=0) {
						new CategoriesParser().parseXML(con);
					}
				}
				
				// 1 is returned after a cached parse even if no puzzles were added.
				result = 1;
			}else {
			
		URL url = new URL(xmlURL);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setRequestMethod("GET");
		connection.setReadTimeout(3000);
		connection.setConnectTimeout(3000);

		// Without a cache, a 200 response is parsed and gives 1 only if the list holds puzzles;
		// other statuses give -1.
		int responseCode = connection.getResponseCode();
		System.out.println("GET Response Code :: " + responseCode);

		if (responseCode == HttpURLConnection.HTTP_OK) { // success
			InputStream inputStream;
			
			inputStream = connection.getInputStream();
			
			xr.parse(new InputSource(inputStream));
			inputStream.close();
			
			if (UIApplication.listOfPuzzles != null && UIApplication.listOfPuzzles.size()>0) {
				result = 1;
			}
		}else {
			Log.e("puzzle_logic", "bad response");
			result = -1;
		}
		connection.disconnect();
			}
		} catch (Exception e) {
			// After any exception only the cache is tried, returning 2. With no cache, or if that
			// parse fails, the result keeps the value it had when the exception arose.
			try {
				if (Utils.checkIfCacheFileExist(cacheFileName)) {
					xr.parse(new InputSource(new 
							StringReader(UIApplication.prefs.getString(cacheFileName, ""))));
					result = 2;
				}
			} catch (Exception e2) {
			}
		}
		
		return result;
	}
	
}
