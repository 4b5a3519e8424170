/*
 * Abstract supplier of a response whose headers a subclass provides.
 */
package com.velledex.cache2;

import com.velledex.http.HttpResponse;

public abstract class HeadersSource {
    public abstract HttpResponse getHeaders();
}
