/*
 * Turns an XML response into a ParseResult by flattening every leaf element beneath the root into
 * one key/value map, then reading its status and descinfo entries.
 */
package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.xml.XmlElement;
import com.iflytek.crashcollect.xml.XmlParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResponseParser {

    public static ParseResult parse(String response) {
        HashMap<String, String> result = new HashMap<String, String>();

        flatten("", result, XmlParser.parse(response).getRootElement().getSubElements());
        // Only a single top-level status element keeps the bare key; a repeated or nested one is
        // stored under an indexed key such as status0, so this lookup returns null.
        String status = result.get("status");
        String desc = result.get("descinfo");

        return new ParseResult(status, desc);
    }

    // Flattens the element tree into key/value pairs; keys of repeated or nested elements get their index appended
    private static void flatten(String prefix, HashMap<String, String> result,
                                LinkedHashMap<String, List<XmlElement>> map) {

        Iterator<Map.Entry<String, List<XmlElement>>> iterator = map.entrySet().iterator();
        // Counts to the map size while advancing one iterator, so entries are visited in the map's
        // insertion order.
        for (int i = 0; i < map.size(); i++) {
            Map.Entry<String, List<XmlElement>> entry = iterator.next();
            for (int j = 0; j < entry.getValue().size(); j++) {
                LinkedHashMap<String, List<XmlElement>> subMap = entry.getValue().get(j)
                                                                      .getSubElements();
                if ((null == subMap) || (0 == subMap.size())) {
                    // A lone leaf uses its bare name; repeated leaves add their position, so two
                    // item elements become item0 and item1.
                    if (1 == entry.getValue().size()) {
                        result.put(prefix + entry.getKey(), entry.getValue().get(j).getValue());
                    } else {
                        result.put(prefix + entry.getKey() + j, entry.getValue().get(j).getValue());
                    }
                } else {
                    String nextPrefix = prefix + entry.getKey();
                    // The index is appended even for a lone parent: a containing b with text x
                    // yields key a0b.
                    flatten(nextPrefix + j, result, subMap);
                }
            }
        }
    }
}
