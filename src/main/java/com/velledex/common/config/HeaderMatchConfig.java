package com.velledex.common.config;

import com.velledex.http.HttpHeaders;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class HeaderMatchConfig implements MoboConfigBase {

  public HeaderMatchConfig() {
  }

  public HeaderMatchConfig(String headName, String headEx) {
    headerName = headName;
    headerRegEx = headEx;
    setPattern();
  }

  private String headerName;
  private String headerRegEx;
  private Pattern headerPattern;

  public String getHeaderName() {
    return headerName;
  }

  public void setHeaderName(String headerName) {
    this.headerName = headerName;
  }

  public String getHeaderRegEx() {
    return headerRegEx;
  }

  public void setHeaderRegEx(String headerEx) throws PatternSyntaxException {
    headerRegEx = headerEx;
    setPattern();
  }

  /**
   * A null or empty regex leaves any pattern compiled earlier in place, so clearing the regex does
   * not clear the matching.
   */
  private void setPattern() throws PatternSyntaxException {
    if (headerRegEx != null && !headerRegEx.isEmpty())
      headerPattern = Pattern.compile(headerRegEx);
  }

  /**
   * Matches only the first value of the named header, and the whole value has to match. Without a
   * header, name or pattern the result is false.
   */
  public boolean isMatch(HttpHeaders h) {
    if (h != null && headerName != null && headerPattern != null) {
      String v = h.getFirst(headerName);
      if (v != null) {
        return headerPattern.matcher(v).matches();
      }
    }
    return false;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (headerRegEx != null) {
      try {
        setPattern();
      } catch (PatternSyntaxException e) {
        throw new IllegalArgumentException("Bad regex " + headerRegEx);
      }
    }
  }
}
