/*
 * Fills the shared UIApplication.listOfAllCategories from a puzzle XML feed with a SAX handler. It
 * first refreshes the cache from Constants.XML_URL and parses the cached text from
 * UIApplication.prefs; with no cache it fetches over HTTP. On any exception it falls back to the
 * cache and then to the bundled categories.xml asset. The return code tells the caller which
 * source was used and whether categories were found.
 */
package com.renrimex.parsers;

import android.content.Context;
import android.util.Log;

import com.renrimex.Constants;
import com.renrimex.UIApplication;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;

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

public class CategoriesParser extends DefaultHandler {
String categoryName = "";


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (qName.equalsIgnoreCase("Categories")) {
			
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException, NumberFormatException {
		// A puzzles element replaces the shared list, so each parse starts empty; puzzle elements
		// are added only once a list exists.
		if (qName.equalsIgnoreCase("puzzles")) {
			UIApplication.listOfAllCategories = new ArrayList<Category>();
		}else
		if (qName.equalsIgnoreCase("puzzle")
				&& UIApplication.listOfAllCategories != null) {
			
			// Attributes are read by position, so the feed must keep its order: index 0 is the
			// name, and 4, 1, 2, 3 fill the Category constructor in that order.
			this.categoryName = attributes.getValue(attributes.getQName(0)
					.toString());
			
			// Capitalizes only the first letter, e.g. "animals" becomes "Animals".
			this.categoryName = categoryName.substring(0, 1).toUpperCase()+categoryName.substring(1, categoryName.length());
			
			UIApplication.listOfAllCategories.add(new Category(
					attributes.getValue(attributes.getQName(4)
							.toString()), this.categoryName, // with first capital letter
					attributes.getValue(attributes.getQName(1)
							.toString()), attributes.getValue(attributes
							.getQName(2).toString()), attributes.getValue(attributes
									.getQName(3).toString())));
			
		}
	}
	
	/**
	 * Holds the code parseXML returns; reset at the start of each call.
	 */
	int  result = 0;
	
	public int parseXML(Context con) throws Exception
	{
		result =0;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser saxParser = spf.newSAXParser();

		XMLReader xr = new ParserAdapter(saxParser.getParser());
		xr.setContentHandler(this);

		try {
			Utils.saveXMLFromServer(Constants.XML_URL, "categories_xml");
			
			// A cached parse gives 1 when categories were found and -54 when the list is null or
			// empty.
			if (Utils.checkIfCacheFileExist("categories_xml")) {
				xr.parse(new InputSource(new 
						StringReader(UIApplication.prefs.getString("categories_xml", ""))));
				
				if (UIApplication.listOfAllCategories == null || UIApplication.listOfAllCategories.size()<=0) {
					result = -54;
				}else {
					result =1;
				}
			}else {
				
			URL url = new URL(Constants.XML_URL);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("GET");
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);

		// Reached only with no cache. A 200 response is parsed and gives 1 if categories were
		// found, leaving 0 otherwise; any other status gives -1. The 3000 ms timeouts make a slow
		// server throw into the fallback below.
		int responseCode = connection.getResponseCode();
		System.out.println("GET Response Code :: " + responseCode);

		if (responseCode == HttpURLConnection.HTTP_OK) { // success
			InputStream inputStream;
			
			inputStream = connection.getInputStream();
			
			xr.parse(new InputSource(inputStream));
			inputStream.close();
			
			if (UIApplication.listOfAllCategories != null && UIApplication.listOfAllCategories.size()>0) {
				result = 1;
			}
		}else {
			Log.e("puzzle_logic", "bad response");
			result = -1;
		}
		connection.disconnect();
			}
		} catch (Exception e) {
			// On any exception the cached copy is parsed and 2 returned. With no cache, or if that
			// parse throws, the bundled asset is parsed instead, and an exception from the asset
			// escapes the method.
			try {
				if (Utils.checkIfCacheFileExist("categories_xml")) {
					xr.parse(new InputSource(new 
							StringReader(UIApplication.prefs.getString("categories_xml", ""))));
					result = 2;
				}else {
					InputStream assetStream = con.getAssets().open("categories.xml");
					xr.parse(new InputSource(assetStream));
					assetStream.close();
					result = Constants.PARSE_FROM_INTEGRATED_RESULT;
				}
			} catch (Exception e2) {
				InputStream assetStream = con.getAssets().open("categories.xml");
				xr.parse(new InputSource(assetStream));
				assetStream.close();
				result = Constants.PARSE_FROM_INTEGRATED_RESULT;
			}
		}
	return result;
	}

	
}
