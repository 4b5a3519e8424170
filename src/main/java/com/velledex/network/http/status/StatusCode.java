package com.velledex.network.http.status;

import java.util.HashMap;
import java.util.Map;

/**
 * The reason phrases of the HTTP status codes (RFC 7231 and its companions).
 */
public enum StatusCode {
    /**
     * Single instance; the table is built once, when the enum class is initialized.
     */
    INSTANCE;

    /**
     * Written only in the constructor, so after initialization it is only read.
     */
    private final Map<Integer, String> phrases = new HashMap<>();

    StatusCode() {
        // Alternating code and phrase pairs. An odd length makes the loop read past the end and
        // fails class initialization; a repeated code keeps the later phrase.
        Object[] table = {
                100, "Continue", 101, "Switching Protocols",
                200, "OK", 201, "Created", 202, "Accepted", 203, "Non-Authoritative Information",
                204, "No Content", 205, "Reset Content", 206, "Partial Content",
                300, "Multiple Choices", 301, "Moved Permanently", 302, "Found", 303, "See Other",
                304, "Not Modified", 305, "Use Proxy", 307, "Temporary Redirect", 308, "Permanent Redirect",
                400, "Bad Request", 401, "Unauthorized", 402, "Payment Required", 403, "Forbidden",
                404, "Not Found", 405, "Method Not Allowed", 406, "Not Acceptable",
                407, "Proxy Authentication Required", 408, "Request Timeout", 409, "Conflict",
                410, "Gone", 411, "Length Required", 412, "Precondition Failed",
                413, "Payload Too Large", 414, "URI Too Long", 415, "Unsupported Media Type",
                416, "Range Not Satisfiable", 417, "Expectation Failed", 426, "Upgrade Required",
                428, "Precondition Required", 429, "Too Many Requests",
                431, "Request Header Fields Too Large",
                500, "Internal Server Error", 501, "Not Implemented", 502, "Bad Gateway",
                503, "Service Unavailable", 504, "Gateway Timeout", 505, "HTTP Version Not Supported",
                511, "Network Authentication Required"};
        // Steps over the pairs: entry i is the code and i + 1 its phrase, e.g. 404 and "Not
        // Found".
        for (int i = 0; i < table.length; i += 2) {
            phrases.put((Integer) table[i], (String) table[i + 1]);
        }
    }

    /**
     * @throws IllegalArgumentException for a code that has no known reason phrase
     */
    public String reasonPhrase(int code) {
        // code is boxed to an Integer for the lookup; an unlisted code such as 418 or 422 gets
        // null here and throws below.
        String phrase = phrases.get(code);
        if (phrase == null) {
            throw new IllegalArgumentException("Unknown status code " + code);
        }
        return phrase;
    }
}
