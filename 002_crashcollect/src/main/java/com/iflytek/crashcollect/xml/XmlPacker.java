/*
 * Turns an XmlDocument into a UTF-8 XML string with Android's XmlSerializer. pack opens the
 * document and hands the root to writeElement, which writes each node depth-first: start tag,
 * attributes, text, then children group by group. Any failure is logged in debug mode and yields
 * an empty string.
 */
package com.iflytek.crashcollect.xml;

import android.util.Xml;

import com.iflytek.crashcollect.i.Logger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 封包XML文件
 */
public class XmlPacker {
	/**
	 * pack
	 *              xmlDocument需要转化成String的Document
	 */
	public static String pack(XmlDocument xmlDocument) {
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			// 输出XML
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(sw);

			// Declares UTF-8 encoding with standalone set to true.
			serializer.startDocument("utf-8", true);
			// 递归输出所有节点
			writeElement(serializer, xmlDocument.getRootElement());
			serializer.endDocument();
			return sw.toString();
		} catch (Exception e) {
			if (Logger.isDebugEnabled()) {
				Logger.error("XmlPacker", "pack error", e);
			}
		} finally {
			if (null != sw) {
				try {
					sw.close();
				} catch (Exception e2) {
				}
			}
		}
		// Reached only after an exception, so an empty string means failure. A null root element
		// also ends here, because writeElement throws on it.
		return "";
	}

	/**
	 * 递归子节点
	 */
	private static void writeElement(XmlSerializer serializer, XmlElement element) throws IOException {
		String tagName = element.getName();
		String value = element.getValue();
		LinkedHashMap<String, XmlAttribute> attrs = element.getAttributes();
		LinkedHashMap<String, List<XmlElement>> subElements = element.getSubElements();

		serializer.startTag(null, tagName);// nameSpace文化隔离为null
		// 设置属性,如果属性存在
		if ((null != attrs) && (attrs.size() > 0)) {
			for (String key : attrs.keySet()) {
				XmlAttribute attr = attrs.get(key);
				// Attributes whose name or value is null are skipped, since the serializer cannot
				// write them.
				if (attr != null && attr.getValue() != null && attr.getName() != null) {
					serializer.attribute(null, attr.getName(), attr.getValue());
				}
			}
		}
		// 属性必须在文本之前写出
		if (value != null) {
			serializer.text(value);
		}
		// 设置子节点列表
		if ((null != subElements) && (subElements.size() > 0)) {
			// Children come out grouped by tag in first-seen order, not in their original
			// interleaving.
			for (String key : subElements.keySet()) {
				List<XmlElement> elementList = subElements.get(key);
				if (elementList != null && elementList.size() > 0) {
					for (XmlElement subElement : elementList) {
						writeElement(serializer, subElement);
					}
				}
			}
		}
		serializer.endTag(null, tagName);// nameSpace文化隔离为null
	}
}
