package com.iflytek.crashcollect.xml;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	/**
	 * Parse errors are only printed. The builder is returned with whatever was built before the
	 * error.
	 */
	public static JsonBuilder parse(String nav_xml) {
		JsonBuilder jsonBuilder = new JsonBuilder();
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream inputStream = new ByteArrayInputStream(nav_xml.getBytes());
			parser.setInput(inputStream, "utf-8");// 设置读取编码
			// 计算EVENT_TYPE
			int type = parser.getEventType();
			// 当XML没有读取完时
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
					// Only top-level start tags reach here, because parseElement consumes whole
					// subtrees.
					case XmlPullParser.START_TAG:
						// 获得节点tag的名称
						String tag = parser.getName();
						jsonBuilder.createRoot(tag);
						XmlElement json = jsonBuilder.getRoot();
						parseElement(parser, json);
						break;
					default:
						break;
				}
				// 获取下一个tag
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return jsonBuilder;
	}

	/**
	 * 递归解析节点内容
	 */
	private static void parseElement(XmlPullParser parser, XmlElement json)
			throws XmlPullParserException, IOException {
		// 解析tag的属性
		parseAttributes(parser, json);

		// This loop runs until the matching end tag. Nested elements consume their own end tags
		// through recursion, so the caller resumes just after this element.
		int eventType = parser.next();
		String text = null;
		while (eventType != XmlPullParser.END_TAG) {
			switch (eventType) {
			// Each text event overwrites the value. For "x<b/>y" only "y" is kept.
			case XmlPullParser.TEXT:
				text = parser.getText();
				json.setValue(text);
				break;
			case XmlPullParser.START_TAG:
				// 获得节点tag的名称
				String tag = parser.getName();
				XmlElement subjson = json.addSubElement(tag);
				parseElement(parser, subjson);
			}
			eventType = parser.next();
		}
	}

	/**
	 * 解析tag的属性，存入节点的属性表
	 */
	private static void parseAttributes(XmlPullParser parser, XmlElement element) {
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			element.addAttribute(name, value);
		}
	}

}
