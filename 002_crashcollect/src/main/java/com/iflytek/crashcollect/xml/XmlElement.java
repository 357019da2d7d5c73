/*
 * Tree node built by XmlParser and walked by XmlPacker: a tag name, an optional text value,
 * attributes keyed by name, and children grouped into one list per tag name. Both maps keep
 * insertion order, and that order is the order in which the node is written back out.
 */
package com.iflytek.crashcollect.xml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Xml文档的节点，可运用内容如下：
 *                      节点名称，属性Key/Value，子节点，子节点列表，值
 *                      LinkedHashMap，因为该Map实现了按插入排序
 */
public class XmlElement {
	private String						name;// 节点名称
	private String						value;// 该节点对应的值
	private LinkedHashMap<String, XmlAttribute> attributes	= new LinkedHashMap<String, XmlAttribute>();// 包含属性名称和值 <属性名字，属性实例>

	private LinkedHashMap<String, List<XmlElement>>	subElements	= new LinkedHashMap<String, List<XmlElement>>();// 当前Element的子Element实例

	public XmlElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(String val) {
		value = val;
	}

	public String getValue() {
		return value;
	}

	public XmlAttribute addAttribute(String key, String value) {
		XmlAttribute attr = new XmlAttribute(key, value);
		// Adding an attribute with an existing key replaces its value but keeps the key's original
		// position.
		attributes.put(key, attr);
		return attr;
	}

	public LinkedHashMap<String, XmlAttribute> getAttributes() {
		return attributes;
	}

	public XmlElement addSubElement(String tagName) {
		XmlElement element = new XmlElement(tagName);
		// Children are grouped by tag, so the group order follows each tag's first appearance. For
		// children a, b, a the list for a holds both a nodes and comes before b, so the two a
		// nodes end up next to each other.
		List<XmlElement> _list = subElements.get(tagName);
		if (_list == null) {
			// 线程安全
			_list = new CopyOnWriteArrayList<XmlElement>();
			_list.add(element);
		} else {
			_list.add(element);
		}
		subElements.put(tagName, _list);
		return element;
	}

	/**
	 * The live map is returned, so callers that change it change this node.
	 */
	public LinkedHashMap<String, List<XmlElement>> getSubElements() {
		return subElements;
	}

	@Override
	public String toString() {
		return "XmlElement [mName=" + name + ", mValue=" + value
				+ ", mAttribute=" + attributes + ", mSubElements="
				+ subElements + "]";
	}

}
