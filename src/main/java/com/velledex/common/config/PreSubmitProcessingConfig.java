package com.velledex.common.config;

/**
 * Class for configuring how we might modify data in a client request before eventually
 * submitting it to its destination.
 *
 */
public class PreSubmitProcessingConfig implements MoboConfigBase {
    /**
     * Serial version unique identifier.
     */
    private static final long serialVersionUID = 2569725325050440089L;
    /**
     * General handler configuration to use to process the response before sending it to the extender.
     */
    private ResponseHandlerConfig responseHandler;
    /**
     * Name of the java handler to invoke during the pre-submit processing.
     */
    private String handler;
    /**
     * Transforms to apply to the response before passing it into the extender.
     */
    private WriteRequestConfig.TransformsConfig extenderTransforms;

    /**
     * Transforms to apply before submitting.
     */
    private WriteRequestConfig.TransformsConfig submitTransforms;

    /**
     * Variable parsing of the navigation flow.
     */
    private VariableParserConfig navigation;

    /**
     * @return the variable parsing of the navigation flow.
     */
    public VariableParserConfig getNavigation() {
        return this.navigation;
    }

    /**
     * Sets the navigation.
     * @param navigation Navigation.
     */
    public void setNavigation(VariableParserConfig navigation) {
        this.navigation = navigation;
    }

    /**
     * Sets general handler configuration to use to process the response before sending it to the extender.
     *
     * @param responseHandler Value to assign to responseHandler.
     */
    public void setResponseHandler(ResponseHandlerConfig responseHandler) {
        this.responseHandler = responseHandler;
    }

    /**
     * @return the general handler configuration to use to process the response,
     * before the response is sent to the extender.
     */
    public ResponseHandlerConfig getResponseHandler() {
        return this.responseHandler;
    }

    /**
     * Sets handler.
     *
     * @param handler Value to assign to handler.
     */
    public void setHandler(String handler) {
        this.handler = handler;
    }

    /**
     * @return the name of the Java class to use for processing the response.
     */
    public String getHandler() {
        return this.handler;
    }


    /**
     * Sets extenderTransforms.
     *
     * @param extenderTransforms Value to assign to extenderTransforms.
     */
    public void setExtenderTransforms(WriteRequestConfig.TransformsConfig extenderTransforms) {
        this.extenderTransforms = extenderTransforms;
    }

    /**
     * @return the set of transforms to apply to the response before passing
     * it into the extender.
     */
    public WriteRequestConfig.TransformsConfig getExtenderTransforms() {
        return this.extenderTransforms;
    }

    /**
     * Sets submitTransforms.
     *
     * @param submitTransforms Value to assign to submitTransforms.
     */
    public void setSubmitTransforms(WriteRequestConfig.TransformsConfig submitTransforms) {
        this.submitTransforms = submitTransforms;
    }

    /**
     * @return the submitTransforms.
     */
    public WriteRequestConfig.TransformsConfig getSubmitTransforms() {
        return this.submitTransforms;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        //Both handler and navigation should not be specified
        if (this.handler != null && this.navigation != null) {
            // Configuring both handler and navigation is rejected before any sub-validation runs.
            throw new IllegalArgumentException("Handler and Navigation not supported");
        }

        // Each part is optional and is validated only when set.
        if (this.responseHandler != null) {
            this.responseHandler.validate();
        }

        if (this.submitTransforms != null) {
            this.submitTransforms.validate();
        }

        if (this.extenderTransforms != null) {
            this.extenderTransforms.validate();
        }

        if (this.navigation != null) {
            this.navigation.validate();
        }
    }
}
