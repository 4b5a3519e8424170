package com.velledex.common.config;

import org.apache.commons.lang3.StringUtils;

/**
 * Problem Report Configuration with default values.
 *
 */
public class ProblemReportConfig implements MoboConfigBase {

    /**
     * Individual problem report field.
     *
     */
    public static class ProblemReportFieldConfig implements MoboConfigBase {

        /**
         * Default value to present to the user.
         */
        private String defaultValue = null;
        /**
         * Whether we show this field to the user.
         */
        private boolean show = true;

        /**
         * Creates a field with default settings.
         */
        public ProblemReportFieldConfig() {
        }

        /**
         * Creates a new problem report field.
         *
         * @param defaultValue Default value.
         * @param show True to always show this field; false otherwise.
         */
        public ProblemReportFieldConfig(final String defaultValue, final boolean show) {
            // A field created without arguments has a null default and is shown.
            this.defaultValue = defaultValue;
            this.show = show;
        }


        /**
         * @return the defaultValue to present to the user.
         */
        public String getDefaultValue() {
            return this.defaultValue;
        }

        /**
         * Sets defaultValue.
         *
         * @param defaultValue Value to assign to defaultValue.
         */
        public void setDefaultValue(final String defaultValue) {
            this.defaultValue = defaultValue;
        }


        /**
         * @return true to always show this field; false otherwise.
         */
        public boolean isShow() {
            return this.show;
        }

        /**
         * Sets show.
         *
         * @param show Value to assign to show.
         */
        public void setShow(final boolean show) {
            this.show = show;
        }


        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * Configuration section for this bodyField.
     */
    private ProblemReportFieldConfig bodyField = new ProblemReportFieldConfig("Which app(s) affected?\n\n"
                                                                              + "How often it occurs?\n\n"
                                                                              + "Any other details you can share?", true);

    /**
     * Configuration section for this nameField.
     */
    private ProblemReportFieldConfig nameField = new ProblemReportFieldConfig();

    /**
     * Configuration section for this emailField.
     */
    private ProblemReportFieldConfig emailField = new ProblemReportFieldConfig();

    /**
     * Configuration section for this descriptionField.
     */
    private ProblemReportFieldConfig descriptionField = new ProblemReportFieldConfig();

    /**
     * Default string for the body.
     *
     * @deprecated Use bodyField instead.
     */
    @Deprecated
    public String body = "Which app(s) affected?\n\n"
                         + "How often it occurs?\n\n"
                         + "Any other details you can share?";

    /**
     * @return body.
     * @deprecated Use bodyField instead.
     */
    @Deprecated
    public String getBody() {
        // This field is separate from bodyField, and setting one never changes the other.
        return this.body;
    }

    /**
     * Sets body.
     *
     * @param body Value to assign to body.
     * @deprecated Use bodyField instead.
     */
    @Deprecated
    public void setBody(final String body) {
        this.body = body;
    }

    /**
     * @return the Configuration section for this bodyField.
     */
    public ProblemReportFieldConfig getBodyField() {
        return this.bodyField;
    }

    /**
     * Sets bodyField.
     *
     * @param bodyField Value to assign to bodyField.
     */
    public void setBodyField(final ProblemReportFieldConfig bodyField) {
        // A null value makes validate() throw a NullPointerException, and the same holds for the
        // other field setters.
        this.bodyField = bodyField;
    }


    /**
     * @return the Configuration section for this nameField.
     */
    public ProblemReportFieldConfig getNameField() {
        return this.nameField;
    }

    /**
     * Sets nameField.
     *
     * @param nameField Value to assign to nameField.
     */
    public void setNameField(final ProblemReportFieldConfig nameField) {
        this.nameField = nameField;
    }


    /**
     * @return the Configuration section for this emailField.
     */
    public ProblemReportFieldConfig getEmailField() {
        return this.emailField;
    }

    /**
     * Sets emailField.
     *
     * @param emailField Value to assign to emailField.
     */
    public void setEmailField(final ProblemReportFieldConfig emailField) {
        this.emailField = emailField;
    }


    /**
     * @return the Configuration section for this descriptionField.
     */
    public ProblemReportFieldConfig getDescriptionField() {
        return this.descriptionField;
    }

    /**
     * Sets descriptionField.
     *
     * @param descriptionField Value to assign to descriptionField.
     */
    public void setDescriptionField(final ProblemReportFieldConfig descriptionField) {
        this.descriptionField = descriptionField;
    }


    @Override
    public void validate() throws IllegalArgumentException {

        // A hidden field may not carry a default that the user could never see or change. A null
        // or empty default is allowed while hidden.
        if (!this.bodyField.show && StringUtils.isNotEmpty(this.bodyField.defaultValue)) {
            throw new IllegalArgumentException("body cannot be hidden with a defaultValue");
        }

        if (!this.nameField.show && StringUtils.isNotEmpty(this.nameField.defaultValue)) {
            throw new IllegalArgumentException("name cannot be hidden with a defaultValue");
        }

        if (!this.descriptionField.show && StringUtils.isNotEmpty(this.descriptionField.defaultValue)) {
            throw new IllegalArgumentException("description cannot be hidden with a defaultValue");
        }

        if (!this.emailField.show && StringUtils.isNotEmpty(this.emailField.defaultValue)) {
            throw new IllegalArgumentException("email cannot be hidden with a defaultValue");
        }
    }
}
