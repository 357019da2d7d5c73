package com.iflytek.crashcollect.xml;

import android.util.Xml;

import com.iflytek.crashcollect.util.Logger2;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class XmlPacker {

    /**
     * Returns an empty string if serializing fails for any reason, so callers cannot tell a
     * failure from empty output.
     */
    public static String pack(JsonBuilder json) {
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("utf-8", true);

            XmlElement nav_root = json.getRoot();
            writeElement(xmlSerializer, nav_root);

            xmlSerializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            if (Logger2.isDebugging()) {
                Logger2.error("XmlPacker", "pack error", e);
            }
        } finally {
            try {
                // Closing a StringWriter has no effect on the result, which is already taken
                // before this runs.
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                // 不处理异常
            }
        }
        return "";
    }

    private static void writeElement(XmlSerializer xmlSerializer, XmlElement json) throws IOException {
        String name = json.getName();
        String value = json.getValue();
        LinkedHashMap<String, XmlAttribute> attribute = json.getAttributes();
        LinkedHashMap<String, List<XmlElement>> subElements = json.getSubElements();

        xmlSerializer.startTag(null, name);
        if (value != null) {
            xmlSerializer.text(value);
        }
        if (attribute != null && attribute.size() > 0) {
            Set<String> keySet = attribute.keySet();
            for (String key : keySet) {
                XmlAttribute attribute2 = attribute.get(key);
                // Attributes with a null name or value are skipped rather than written.
                if (attribute2 == null || attribute2.getValue() == null || attribute2.getName() == null) {
                    continue;
                }
                xmlSerializer.attribute(null, attribute2.getName(), attribute2.getValue());
            }
        }
        // Children are written grouped by tag name in first-seen order. Siblings parsed as a, b, a
        // are therefore written back as a, a, b.
        if (subElements != null && subElements.size() > 0) {
            Set<String> keySet = subElements.keySet();
            for (String key : keySet) {
                List<XmlElement> xmlElements = subElements.get(key);

                if (xmlElements != null && xmlElements.size() > 0) {
                    for (XmlElement xmlElement : xmlElements) {
                        writeElement(xmlSerializer, xmlElement);
                    }
                }

            }
        }
        xmlSerializer.endTag(null, name);
    }

}
