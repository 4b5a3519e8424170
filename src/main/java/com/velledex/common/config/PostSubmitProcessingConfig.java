package com.velledex.common.config;

/**
 * Class for configuring steps that should happen after a request is submitted.
 *
 */
public class PostSubmitProcessingConfig implements MoboConfigBase {
    /**
     * Serial version unique identifier.
     */
    private static final long serialVersionUID = -6890696457758574831L;

    /**
     * General handler configuration to use to process the response before sending it to the extender.
     */
    private ResponseHandlerConfig responseHandler;

    /**
     * Name of the java handler to invoke during the post-submit processing.
     */
    private String handler;

    /**
     * Transforms to apply to the response before passing it into the extender.
     */
    private WriteRequestConfig.TransformsConfig extenderTransforms;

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

    @Override
    public void validate() throws IllegalArgumentException {

        // Both parts are optional; only those that are present are validated.
        if (this.responseHandler != null) {
            this.responseHandler.validate();
        }

        if (this.extenderTransforms != null) {
            this.extenderTransforms.validate();
        }
    }
}
