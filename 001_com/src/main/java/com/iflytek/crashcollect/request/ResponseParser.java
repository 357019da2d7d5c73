package com.iflytek.crashcollect.request;

import com.iflytek.crashcollect.xml.XmlElement;
import com.iflytek.crashcollect.xml.XmlParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResponseParser {
    
    public static HttpResponse parseResponse(String data) { 
        HashMap<String, String> responseMap = new HashMap<String, String>(); 
        LinkedHashMap<String, List<XmlElement>> params = XmlParser.parse(data).getRootElement().getSubElements();
        
        flattenParams("", responseMap, params);
        
        final String status = responseMap.get("status");
        final String descinfo = responseMap.get("descinfo");
        HttpResponse result = new HttpResponse(status, descinfo);
        return result; 
    }
    
    private static void flattenParams(String prefix, HashMap<String, String> responseMap,
            LinkedHashMap<String, List<XmlElement>> params) {
        
        Iterator<Map.Entry<String, List<XmlElement>>> itr = params.entrySet().iterator();
        for (int i = 0; i < params.size(); ++i){
            Map.Entry<String, List<XmlElement>> entry = itr.next();
            for (int j = 0; j < entry.getValue().size(); ++j){
                LinkedHashMap<String, List<XmlElement>> subParams = entry.getValue().get(j).getSubElements();
                if ( subParams == null || subParams.size() == 0 ){
                    if ( 1 == entry.getValue().size() ){
                        responseMap.put(prefix + entry.getKey(), entry.getValue().get(j).getValue());
                    }else{
                        responseMap.put(prefix + entry.getKey() + j, entry.getValue().get(j).getValue());
                    }
                }else{
                    String nextPrefix = prefix + entry.getKey();
                    flattenParams(nextPrefix + j, responseMap, subParams);
                }
            }
            
        }
    }
}
