/*
 * Holds a single root element: createRootElement replaces any earlier root, and getRootElement
 * returns null until it has run.
 */
package com.iflytek.crashcollect.xml;

/** An XML document: its root element. */
public class XmlDocument {

    private XmlElement rootElement;

    public XmlElement createRootElement(String name) {
        rootElement = new XmlElement(name);
        return rootElement;
    }

    public XmlElement getRootElement() {
        return rootElement;
    }
}
