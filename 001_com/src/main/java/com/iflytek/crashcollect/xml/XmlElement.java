package com.iflytek.crashcollect.xml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  一个XmlElement代表一个xml节点
 */
public class XmlElement {

	private String name;

	private String value;

	// 当前xml节点下的所有属性
	private LinkedHashMap<String, XmlAttribute> attributes = new LinkedHashMap<String, XmlAttribute>();

	// 当前xml节点下的所有子节点
	private LinkedHashMap<String, List<XmlElement>> subElements = new LinkedHashMap<String, List<XmlElement>>();

	public XmlElement(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Adding an attribute whose name already exists replaces the earlier one but keeps its
	 * original position.
	 */
	public XmlAttribute addAttribute(String name, String value) {
		XmlAttribute xmlAttribute = new XmlAttribute(name, value);
		attributes.put(name, xmlAttribute);
		return xmlAttribute;
	}

	public LinkedHashMap<String, XmlAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Children are grouped under their tag name, so same-named siblings share one list in the
	 * order they were added. Map order follows the first use of each name.
	 */
	public XmlElement addSubElement(String element) {
		XmlElement subElement = new XmlElement(element);
		List<XmlElement> subElements2 = subElements.get(element);
		if (null == subElements2) {
			subElements2 = new CopyOnWriteArrayList<XmlElement>();
			subElements2.add(subElement);
		} else {
			subElements2.add(subElement);
		}
		subElements.put(element, subElements2);
		return subElement;
	}

	public LinkedHashMap<String, List<XmlElement>> getSubElements() {
		return subElements;
	}

	@Override
	public String toString() {
		return "XmlElement [mName=" + name + ", mValue=" + value + ", mAttribute=" + attributes
				+ ", mSubElements=" + subElements + "]";
	}

}
