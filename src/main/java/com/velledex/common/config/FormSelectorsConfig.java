package com.velledex.common.config;

import com.velledex.q.error.WrappedException;

/**
 * Holds selectors for a login form; only the form and submit selectors are required, username and
 * password may stay null.
 */
public class FormSelectorsConfig implements MoboConfigBase {

  private static final long serialVersionUID = -7916826714105925468L;
  private String form;
  private String username;
  private String password;
  private String submit;

  public void setForm(String selector) {
    form = selector;
  }

  /**
   * Unlike the other getters this one throws instead of returning null, so callers cannot go on
   * without a form selector.
   */
  public String getForm() throws WrappedException {
    if (form == null)
      throw new WrappedException("No form selector configured.");
    return form;
  }

  public void setUsername(String selector) {
    username = selector;
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String selector) {
    password = selector;
  }

  public String getPassword() {
    return password;
  }

  public void setSubmit(String selector) {
    submit = selector;
  }

  public String getSubmit() {
    return submit;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (form == null)
      throw new IllegalArgumentException("Form selector not specified");
    if (submit == null)
      throw new IllegalArgumentException("Form submit selector not specified");
  }
}
