/*
 * Holds a URL, a secure flag and an optional request id, and converts them to and from a
 * comma-separated string. toString writes "url,secure" or "url,secure,id", and parse reads that
 * form back.
 */
package com.velledex.requestkey;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class RequestIdentifier {
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(RequestIdentifier.class.getSimpleName());

    
    public String url;
    public Integer requestId;
    public boolean secure = false;
    
    public final void setRequestId(int id) {
        this.requestId = id;
    }
    
    private String serializeHead() {
        return url + "," + Boolean.toString(secure);
    }
    
    @Override
    public String toString() {
        if (requestId == null) {
            return serializeHead();
        }
        else {
            return serializeHead() + "," + requestId.toString();
        }
    }
    
    public static RequestIdentifier parse(String text) {
        String parts[] = text.split(",");
        RequestIdentifier id = new RequestIdentifier();
        if (parts.length >= 2) {
            id.url = parts[0];
            id.secure = Boolean.valueOf(parts[1]);
            if (parts.length == 3) {
                try {
                    Integer rid = Integer.valueOf(parts[2]);
                    id.setRequestId(rid);
                }
                catch (NumberFormatException e) {
                    log.warn("Invalid request ID: " + parts[2]);
                }
            }
        }
        return id;
    }
}
