/*
 * Builds an XmlDocument from a string with Android's pull parser. Each start tag met at the top
 * level creates the root element, and parseElement reads that element's whole subtree recursively,
 * returning with the parser on the element's end tag. Parse, IO and null-pointer errors are
 * printed and return null.
 */
package com.iflytek.crashcollect.xml;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	/**
	 * parse
	 *              xmlStr String类型
	 */
	public static XmlDocument parse(String xmlStr) {
		XmlDocument document = new XmlDocument();
		XmlPullParser p = Xml.newPullParser();
		InputStream responseStream = new ByteArrayInputStream(xmlStr.getBytes());
		try {
			p.setInput(responseStream, "utf-8");
			int eventType = p.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					document.createRootElement(p.getName());
					parseElement(p, document.getRootElement());
					break;
				}
				eventType = p.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
		// On a parse error null is returned. A document without any element has no root element.
		return document;
	}

	/**
	 * 解析子节点
	 */
	private static void parseElement(XmlPullParser parser, XmlElement element) throws XmlPullParserException, IOException {
		parseAttributes(parser, element);
		int eventType = parser.next();
		// Nested end tags are consumed by the recursive calls, so the first END_TAG seen at this
		// level closes this element.
		while (eventType != XmlPullParser.END_TAG) {
			switch (eventType) {
			case XmlPullParser.TEXT:
				// Each text event overwrites the value, so the last text wins. For <a>x<b/>y</a>
				// the value of a is "y", and whitespace between child tags counts as text.
				element.setValue(parser.getText());
				break;
			case XmlPullParser.START_TAG:
				XmlElement subElement = element.addSubElement(parser.getName());
				parseElement(parser, subElement);
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * 解析节点属性
	 */
	private static void parseAttributes(XmlPullParser p, XmlElement element) {
		// Must run while the parser is still on the START_TAG, before parseElement moves it on
		// with next().
		int count = p.getAttributeCount();
		for (int i = 0; i < count; i++) {
			element.addAttribute(p.getAttributeName(i), p.getAttributeValue(i));
		}
	}
}
