/*
 * Final HttpCall that also implements Call and adds no behaviour of its own; both constructors
 * hand their arguments and exceptions straight to HttpCall.
 */
package com.velledex.http.request;

import com.velledex.http.Call;
import com.velledex.http.HttpCall;

import java.net.MalformedURLException;
import java.text.ParseException;

public final class SimpleRequest extends HttpCall implements Call {

    public SimpleRequest() {
        super();
    }

    public SimpleRequest(String ipOrHost, String port,
                         String secure, byte[] bytes) throws MalformedURLException, ParseException {
        super(ipOrHost, port, secure, bytes);
    }

}
