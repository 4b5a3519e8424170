package com.velledex.common.config;

import com.velledex.q.error.WrappedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locates a control in a form with regular expressions and builds a transformed replacement for it from a template,
 * optional variables and a new value.
 */
public class FormControlTransformsConfig implements MoboConfigBase {

  private static final long serialVersionUID = -6943517563417064180L;

  public FormControlTransformsConfig() {
  }

  /**
   * Copies the patterns and template, recompiles the name finder from the copied string, and
   * clones the vars array so evaluateVariables on the copy replaces entries without touching the
   * source's array. A source with no controlNameFinder makes Pattern.compile throw here.
   */
  public FormControlTransformsConfig(FormControlTransformsConfig cfg) {
    controlFinder = cfg.controlFinder;
    controlNameFinder = cfg.controlNameFinder;
    controlNameFinderPattern = Pattern.compile(controlNameFinder);
    controlTransform = cfg.controlTransform;
    if (cfg.vars != null) {
      vars = cfg.vars.clone();
    }
  }

  /**
   * Regular expression for locating the form control.
   */
  private String controlFinder;

  /**
   * Regular expression for finding the name of the control. The last set of matching parentheses in the expression should be the one that captures the data of interest (e.g. name,
   * id).
   */
  private String controlNameFinder;

  /**
   * Compiled form of controlNameFinder
   */
  private Pattern controlNameFinderPattern;

  /**
   * Template for the replacement of the control found; may contain variables and the new value placeholder.
   */
  private String controlTransform;

  /**
   * Optional list of variables to pick out of the form.
   */
  private WriteRequestConfig.ParsedRequestValue[] vars;

  public String getControlFinder() {
    return controlFinder;
  }

  public void setControlFinder(String controlFinder) {
    this.controlFinder = controlFinder;
  }

  public String getControlNameFinder() {
    return controlNameFinder;
  }

  public void setControlNameFinder(String controlNameFinder) {
    this.controlNameFinder = controlNameFinder;
    this.controlNameFinderPattern = Pattern.compile(this.controlNameFinder);
  }

  public String getControlTransform() {
    return controlTransform;
  }

  public void setControlTransform(String controlTransform) {
    this.controlTransform = controlTransform;
  }

  public WriteRequestConfig.ParsedRequestValue[] getVars() {
    return vars;
  }

  public void setVars(WriteRequestConfig.ParsedRequestValue[] vars) {
    this.vars = vars;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Vars optional
    if (controlFinder == null || controlNameFinder == null || controlTransform == null) {
      throw new IllegalArgumentException("Invalid FormControlTransformsConfig: controlFinder=" + controlFinder + " controlNameFinder=" + controlNameFinder + " controlTransform=" + controlTransform);
    }

    if (vars != null) {
      for (WriteRequestConfig.ParsedRequestValue v : vars) {
        v.validate();
      }
    }

  }

  /**
   * The finder is compiled on every call rather than cached; a null controlFinder makes
   * Pattern.compile throw before the null check is reached.
   */
  public Matcher getMatcher(String injectionJavascript) throws WrappedException {
    Pattern pattern = Pattern.compile(controlFinder);
    if (pattern == null) {
      throw new WrappedException("No match for pattern: " + controlFinder);
    }
    return pattern.matcher(injectionJavascript);
  }

  /**
   * Each var that parses from the control content is replaced in place by a new value carrying the
   * parsed result, so later applyVariables calls use it. A var that fails to parse is kept
   * unchanged and only logged.
   */
  public void evaluateVariables(String controlContent) {
    if (vars != null) {
      for (int i = 0; i < vars.length; i++) {
        try {
          String v = vars[i].parse(controlContent);
          System.err.println("Found variable: name=" + vars[i].getName() + " value=" + v);
          vars[i] = new WriteRequestConfig.ParsedRequestValue(vars[i].getName(), v);

        } catch (WrappedException e) {
          System.err.println("Variable " + vars[i].getName() + " not found");
        }
      }
    }
  }

  /**
   * Given the original text of a control from some form, this method attempts to return the name or id of that control using the controlNameFinder cfg expression.
   * 
   * @param controlStr original text of the control
   * @return name or id of the control
   * @throws WrappedException if the name cannot be found
   */
  public String findControlName(String controlStr) throws WrappedException {
    if (controlNameFinderPattern != null) {
      Matcher m2 = controlNameFinderPattern.matcher(controlStr);

      // matches() needs the whole control text to match, not just a part of it, and the last group
      // is returned, so with "(a)(b)" the value comes from group 2.
      if (m2.matches()) {
        return m2.group(m2.groupCount());
      }
    }
    throw new WrappedException("Unable to find control name: " + controlNameFinder);
  }

  /**
   * For each request value (vars), substitutes its previously determined value into the given string.
   * 
   * @param controlSubstitution string to substitute into
   * @return the string with the variables applied
   */
  public String applyVariables(String controlSubstitution) {
    if (vars != null) {
      for (WriteRequestConfig.ParsedRequestValue v : vars) {
        try {
          controlSubstitution = v.applyVariable(controlSubstitution);
        } catch (WrappedException e) {
          // Not found
          System.err.println("No value set for variable: " + v.getName());
        }
      }
    }
    return controlSubstitution;
  }

  // Template variable for new value in controlSubstitution
  private final static String NEWVALUE_VAR = "%%NEW_VALUE%%";

  /**
   * Replace NEW_VALUE with newValue
   * 
   * @param controlSubstitution template containing the new value placeholder
   * @param newValue value to insert literally
   * @return the template with the new value applied
   */
  public String applyNewValue(String controlSubstitution, String newValue) {
    return controlSubstitution.replaceAll(NEWVALUE_VAR, newValue == null ? null : Matcher.quoteReplacement(newValue));
  }

  /**
   * Evaluates variables and the new value to give an injectable control transform
   * 
   * @param newValue value to insert
   * @return the control transform with variables and the new value applied
   */
  public String makeControlSubstitutionString(String newValue) {
    return applyNewValue(applyVariables(controlTransform), newValue);
  }
}
