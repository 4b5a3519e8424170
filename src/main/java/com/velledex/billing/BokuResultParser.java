/*
 * Reads a Boku XML response with a pull parser into a BokuResult. readRoot checks the root name
 * given to the constructor and walks its children, copying known ones and skipping the rest.
 * readText pulls one element's text.
 */
package com.velledex.billing;

import android.util.Xml;

import com.velledex.core.logging.LoggerFactory2;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for XML output from Boku.
 * The root element name depends on the Boku request.
 */
public class BokuResultParser 
{
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(BokuResultParser.class.getSimpleName());
	/**
	 * A null namespace makes require skip the namespace check and match on the name alone.
	 */
	private static final String ns = null;
	private String rootName = null;
	
	public BokuResultParser(String itsRootName)
	{
		rootName = itsRootName;
	}

	public final BokuResult parse(InputStream in) 
            throws XmlPullParserException, IOException 
	{
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Advances to the root's start tag, which readRoot's require call expects to be
			// current.
			parser.nextTag();
			return readRoot(parser);
		} finally {
			// The stream is closed on both success and failure.
			in.close();
		}
	}

	// parse root
	private BokuResult readRoot(XmlPullParser parser) 
            throws XmlPullParserException, IOException 
	{
		BokuResult result = new BokuResult();

		parser.require(XmlPullParser.START_TAG, ns, rootName);
		// Each child is consumed up to its own end tag, so the first END_TAG seen here is the
		// root's.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();
			if (name.equals("result-code")) {
				result.resultCode = BokuResult.parseResultCode(readText(parser));
			} else if (name.equals("trx-id") || name.equals("optin-id")) {
				result.transactionId = readText(parser);
			} else if (name.equals("result-msg")) {
				result.resultMessage = readText(parser);
			} else if (name.equals("buy-url") || name.equals("optin-url")) {
				result.redirectUrl = readText(parser);
			} else {
				// wind parser to END_TAG of current START_TAG
				if (parser.getEventType() != XmlPullParser.START_TAG) {
				    throw new IllegalStateException();
				}
				// Counts nesting so the whole unknown element is skipped; for <a><b/></a> depth
				// goes 1, 2, 1, 0 and stops on a's end tag.
				int depth = 1;
				while (depth != 0) {
				    switch (parser.next()) {
				    case XmlPullParser.END_TAG:
				        depth--;
				        break;
				    case XmlPullParser.START_TAG:
				        depth++;
				        break;
				    }
				}
			}
		}

		// check for error and record if it occured		
		if (result.resultCode == null || result.resultCode != BokuResultCode.OK)
		{
			log.error("Error with Boku response: " + result.resultCode);
		}
		return result;
	}

	// read text
	private static String readText(XmlPullParser parser) 
            throws IOException, XmlPullParserException 
	{
		String result = "";
		// An empty element returns END_TAG here, giving an empty string; otherwise nextTag moves
		// onto the element's end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
