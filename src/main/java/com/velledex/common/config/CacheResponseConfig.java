/*
 * Builds the HTTP response served for a cache rule from a configured status, reason, header text
 * and body. The templates may hold %%NAME%% placeholders. When request variables are configured,
 * each getResponse call works out their values from the request, substitutes the string values,
 * strips any placeholder still left, and stores the result. Without variables, validate calls
 * initResponse once to build a fixed response, and getResponse returns that response unchanged.
 * Default variables go into the value map first, so a configured variable with the same name
 * replaces them.
 */
package com.velledex.common.config;

import com.velledex.common.cache2.CacheDefaults;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

/**
 * <pre>
 * <b>Class Hierarchy</b>
 *
 * {@link MoboConfigBase} ->
 *  {@link CacheResponseConfig} 
 * 
 * </pre>
 * 
 */
public class CacheResponseConfig implements MoboConfigBase {
  private static String[][] DEFAULT_VARIABLES = null;
  private static final String VAR_INDICATOR = "%%"; /* an indicator of a variable */
  private static final String VAR_CHARACTER = "%"; /* that's just a regular old % character */

  private static final long serialVersionUID = -3195397239706741147L;
  /**
   * Matches a leftover placeholder such as %%FOO%%, which is two percent signs, then one or more
   * characters that are not a percent sign, then two percent signs.
   */
  private final String _unsetVariableFinder = VAR_INDICATOR + "[^" + VAR_CHARACTER + "]+" + VAR_INDICATOR;
  private int status;
  private String reason;
  private String body;
  private String headers;
  /**
   * When non-null, the response is rebuilt from the templates on every getResponse call instead of
   * using the prebuilt one.
   */
  private ParsedRequestValue[] vars;
  /**
   * Last built response: the fixed one from initResponse, or the most recently resolved one when
   * variables exist.
   */
  private HttpResponse _response;
  
  public HttpResponse getResponse(String metaData, HttpRequest requestFilter, final int statusInUse) throws ParseException {
    HttpResponse response = _response;
    if (this.vars != null) {
      // The resolved response replaces the stored field, so the no-argument getResponse returns
      // the result of the latest resolution.
      response = applyVariableValues(getVariableValues(metaData, requestFilter, statusInUse));
      _response = response;
    }
    // Content-Length is the byte count of the encoded body, not its character count. It is set
    // only for a non-empty body and replaces any value that came from the header template.
    if(response.getBody().length >0) {
      response.getHeaders().set(HttpHeaders.HeaderName.CONTENT_LENGTH,""+response.getBody().length);
    }
    return response;
  }

  public HttpResponse getResponse() {
    return this._response;
  }

  private HttpResponse applyVariableValues(final Map<String, Object> values) throws ParseException {
    String resolvedReason = this.reason;
    String resolvedHeaders = this.headers;
    String resolvedBody = this.body;

    // Every value is applied to all three templates before any cleanup, so a placeholder is
    // removed only if no variable filled it.
    for (Entry<String, Object> e : values.entrySet()) {
      resolvedReason = substituteVariables(e, resolvedReason);
      resolvedHeaders = substituteVariables(e, resolvedHeaders);
      resolvedBody = substituteVariables(e, resolvedBody);
    }

    // Example: with INTERNALURL_DOMAIN known and no value for FOO,
    // "%%INTERNALURL_DOMAIN%%/%%FOO%%" becomes the domain followed by "/".
    resolvedReason = cleanUnsetVariables(resolvedReason);
    resolvedHeaders = cleanUnsetVariables(resolvedHeaders);
    resolvedBody = cleanUnsetVariables(resolvedBody);

    return new HttpResponse(this.status, resolvedReason, resolvedHeaders, resolvedBody == null ? null : resolvedBody.getBytes());
  }

  /**
   * Remove any unset variables from the string
   */
  private String cleanUnsetVariables(final String data) {
    if (data == null) {
      return null;
    }
    return data.replaceAll(this._unsetVariableFinder, "");
  }

  /**
   * Substitute the variable with the corresponding value if not null and is a String.
   */
  private String substituteVariables(Entry<String, Object> entry, String data) {
    // Null and non-String values are skipped, which leaves their placeholder for
    // cleanUnsetVariables to remove.
    if (data != null && entry.getValue() != null && entry.getValue() instanceof String) {
      String varName = VAR_INDICATOR + entry.getKey() + VAR_INDICATOR;
      String varValue = (String) entry.getValue();
      // The variable name goes into the regex pattern as given, while quoteReplacement keeps any $
      // or \ in the value literal.
      return data.replaceAll(varName, Matcher.quoteReplacement(varValue));
    }
    return data;
  }

  private Map<String, Object> getVariableValues(final String data, final HttpRequest requestFilter, final int statusInUse) {
    Map<String, Object> values = new HashMap<String, Object>();
    // Defaults go in first so that parsed variables with the same name overwrite them.
    values = setDefaultVariables(values);
    for (ParsedRequestValue v : this.vars) {
      try {
        values.put(v.getName(), v.parse(data, requestFilter, statusInUse));
      } catch (WrappedException e) {
        System.err.println("Value not found for variable: " + v.getName());
      }
    }
    return values;
  }

  private static synchronized String[][] getDefaultVariables() {
    // The default domain is read once; later changes to CacheDefaults.internalHost are not
    // picked up.
    if (DEFAULT_VARIABLES == null) {
      DEFAULT_VARIABLES = new String[][] { { "INTERNALURL_DOMAIN", CacheDefaults.internalHost } };
    }
    return DEFAULT_VARIABLES;
  }

  private Map<String, Object> setDefaultVariables(final Map<String, Object> values) {
    String[][] dvars = getDefaultVariables();
    for (int i = 0; i < dvars.length; i++) {
      values.put(dvars[i][0], dvars[i][1]);
    }
    return values;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return this.status;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return this.reason;
  }

  public void setHeaders(String headers) {
    this.headers = headers;
  }

  public String getHeaders() {
    return this.headers;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getBody() {
    return this.body;
  }

  /**
   * 
   * @see com.velledex.common.config.MoboConfigBase#validate()
   */
  @Override
  public void validate() {
    try {
      // Zero means no status was configured, since the int field defaults to it.
      if (this.status == 0) {
        throw new IllegalArgumentException("Must specify a status code");
      }
      initResponse();
    } catch (ParseException e1) {
      // A parse error while building the response is reported as a config error, together with its
      // offset in the parsed text.
      throw new IllegalArgumentException("Invalid response config: " + e1.getMessage() + " pos=" + e1.getErrorOffset());
    }
    if (this.vars != null) {
      for (ParsedRequestValue v : this.vars) {
        v.validate();
      }
    }
  }
  
  public void initResponse() throws ParseException {
    // only init for response without variables, so that
    // variable values can be retrieved at cache hit time
    if(this.vars == null) {
      // getBytes encodes the body with the platform default charset.
      this._response =  new HttpResponse(this.status, this.reason, this.headers, this.body == null ? null : this.body.getBytes());
    }
  }

  public void setVars(ParsedRequestValue[] vars) {
    this.vars = vars;
  }

  public ParsedRequestValue[] getVars() {
    return this.vars;
  }
}
