/*
 * Holds the configuration tree for one kind of write request: how it is matched and identified,
 * how its submission is handled, how a pending copy is named, shown and reopened, and how values
 * are refreshed. Each section offers validate(), and each parent's validate() calls it on its
 * non-null children, so one call on the root checks the whole tree. The main worker is
 * ParsedRequestValue. It pulls a value from a URL, header block or body by regex, or strips a
 * prefix from the body bytes, and can then encode, decode and transcode the result.
 * DisplayNameConfig and WriteResponseConfig put these parsed values into %%name%% placeholders,
 * and WriteResponseConfig rewrites its inherited match patterns with them.
 */
package com.velledex.common.config;

import com.velledex.common.cache2.BodyBuffer;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpMessage;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.net.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Root of a write-request configuration. It inherits the request-matching settings and adds four
 * optional sections plus a free-form type string, all filled through setters before validate()
 * runs.
 */
public class WriteRequestConfig extends RequestMatcherConfig {

    public WriteRequestConfig() {
    }

    /**
     * Runs validation on each section that was set and skips absent ones, so a config with no
     * sections passes here. Validation can also change state, because PendingConfig.validate() may
     * install a default edit-block injection.
     */
    @Override
    public void validate() {
        if (request != null)
            request.validate();
        if (submit != null)
            submit.validate();
        if (this.pending != null) {
            this.pending.validate();
        }
        if (refresh != null)
            refresh.validate();
    }

    private RequestConfig request;
    private SubmitConfig submit;
    private PendingConfig pending;
    private VariableParserConfig refresh;
    private String type;

    public void setRequest(RequestConfig request) {
        this.request = request;
    }

    public RequestConfig getRequest() {
        return request;
    }

    public void setSubmit(SubmitConfig submit) {
        this.submit = submit;
    }

    public SubmitConfig getSubmit() {
        return submit;
    }

    public void setPending(PendingConfig pending) {
        this.pending = pending;
    }

    public PendingConfig getPending() {
        return pending;
    }

    public void setRefresh(VariableParserConfig refresh) {
        this.refresh = refresh;
    }

    public VariableParserConfig getRefresh() {
        return refresh;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private static final long serialVersionUID = -8283794644422654092L;

    /**
     * Settings for the submit step: an optional response handler, ordered pre- and post-submit
     * processor arrays, a handler name for forced overwrites and the status used when an item is
     * resubmitted.
     */
    public static class SubmitConfig implements MoboConfigBase {

        private ResponseHandlerConfig responseHandler;
        private String forceOverwriteHandler;
        private String resubmittedStatus;

        private PreSubmitProcessingConfig[] preSubmitProcessors;
        private PostSubmitProcessingConfig[] postSubmitProcessors;

        public SubmitConfig() {
        }

        public void setResponseHandler(ResponseHandlerConfig responseHandler) {
            this.responseHandler = responseHandler;
        }

        public ResponseHandlerConfig getResponseHandler() {
            return responseHandler;
        }

        public void setForceOverwriteHandler(String forceOverwriteHandler) {
            this.forceOverwriteHandler = forceOverwriteHandler;
        }

        public String getForceOverwriteHandler() {
            return forceOverwriteHandler;
        }

        /**
         * The array is cloned, so later changes to the caller's array do not add, remove or
         * reorder stored processors, though the processor objects themselves are shared. A null
         * argument throws NullPointerException.
         */
        public void setPreSubmitProcessors(PreSubmitProcessingConfig[] preSubmitProcessors) {
            this.preSubmitProcessors = preSubmitProcessors.clone();
        }

        public PreSubmitProcessingConfig[] getPreSubmitProcessors() {
            return preSubmitProcessors;
        }

        /**
         * Unlike the pre-submit setter, this stores the caller's array as given.
         */
        public void setPostSubmitProcessors(PostSubmitProcessingConfig[] postSubmitProcessors) {
            this.postSubmitProcessors = postSubmitProcessors;
        }

        public PostSubmitProcessingConfig[] getPostSubmitProcessors() {
            return postSubmitProcessors;
        }

        /**
         * Validates every pre-submit processor, then every post-submit one, then the response
         * handler, and stops at the first failure. A null element inside either array throws
         * NullPointerException.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (this.preSubmitProcessors != null) {
                for (PreSubmitProcessingConfig processor : preSubmitProcessors) {
                    processor.validate();
                }
            }
            if (this.postSubmitProcessors != null) {
                for (PostSubmitProcessingConfig processor : postSubmitProcessors) {
                    processor.validate();
                }
            }
            if (responseHandler != null) {
                responseHandler.validate();
            }
        }

        /**
         * Reading an unset status raises WrappedException rather than returning null, so any flow
         * that resubmits needs this configured.
         */
        public String getResubmittedStatus() throws WrappedException {
            if (resubmittedStatus == null) {
                throw new WrappedException("No resubmitted status defined");
            }
            return resubmittedStatus;
        }

        public void setResubmittedStatus(String resubmittedStatus) {
            this.resubmittedStatus = resubmittedStatus;
        }

        private static final long serialVersionUID = 5586877661228095320L;
    }

    /**
     * Two optional parsed values, item name and item location; each is validated only when set.
     */
    public static class DisplayMetadataConfig implements MoboConfigBase {
        private ParsedRequestValue itemName;
        private ParsedRequestValue itemLocation;

        public DisplayMetadataConfig() {
        }

        public void setItemName(ParsedRequestValue itemName) {
            this.itemName = itemName;
        }

        public ParsedRequestValue getItemName() {
            return itemName;
        }

        public void setItemLocation(ParsedRequestValue itemLocation) {
            this.itemLocation = itemLocation;
        }

        public ParsedRequestValue getItemLocation() {
            return itemLocation;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (itemName != null) {
                itemName.validate();
            }
            if (itemLocation != null) {
                itemLocation.validate();
            }
        }

        private static final long serialVersionUID = -1205946470484481928L;
    }

    /**
     * Builds a display name by filling %%var%% placeholders in a template with values parsed from
     * a request, plus optional metadata and a prefix.
     */
    public static class DisplayNameConfig implements MoboConfigBase {
        private String name;
        private ParsedRequestValue[] vars;
        private DisplayMetadataConfig displayMetadata;
        private String displayPrefix = null;

        public DisplayNameConfig() {
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setVars(ParsedRequestValue[] vars) {
            this.vars = vars.clone();
        }

        public ParsedRequestValue[] getVars() {
            return vars;
        }

        private static final String DELIM = "%%";

        /**
         * Starts from the template in name and, for each var in array order, replaces every
         * %%varName%% with that var's parsed value. Only String results are substituted, so a
         * binary result leaves its placeholder in place, and an optional var that fails puts in an
         * empty string. For example, "Order %%id%% for %%who%%" with id parsing to "42" and who to
         * "Ann" gives "Order 42 for Ann". A missing template throws WrappedException.
         */
        public String parse(String url, HttpRequest requestToCheck, int timeoutMs) throws WrappedException {
            if (this.name == null) {
                throw new WrappedException("No display name configured");
            }
            String newDisplayName = this.name;
            if (vars != null) {
                for (ParsedRequestValue var : vars) {
                    Object result = var.parse(url, requestToCheck, timeoutMs);
                    if (result instanceof String) {
                        // The placeholder is used as a regex, so regex characters in a var name
                        // change what is matched; quoteReplacement keeps "$" and "\" in the value
                        // literal. Because vars run in order, a value that itself contains a later
                        // var's placeholder gets replaced as well.
                        newDisplayName = newDisplayName.replaceAll(DELIM + var.getName() + DELIM, Matcher.quoteReplacement((String) result));
                    }
                }
            }
            return newDisplayName;
        }

        public void setDisplayMetadata(DisplayMetadataConfig displayMetadata) {
            this.displayMetadata = displayMetadata;
        }

        public DisplayMetadataConfig getDisplayMetadata() {
            return displayMetadata;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (vars != null) {
                for (ParsedRequestValue var : vars) {
                    var.validate();
                }
            }
            if (displayMetadata != null) {
                displayMetadata.validate();
            }
        }

        public String getDisplayPrefix() {
            return displayPrefix;
        }

        public void setDisplayPrefix(String displayPrefix) {
            this.displayPrefix = displayPrefix;
        }

        private static final long serialVersionUID = -2083675159665995780L;
    }

    /**
     * Settings for a stored pending item: responses served when it is opened, form rebuild rules,
     * display naming, edit, open and view flags, URL and cookie choices, and the script injected
     * when editing is blocked.
     */
    public static class PendingConfig implements MoboConfigBase {
        private WriteResponseConfig[] onOpenPendingResponse;
        private FormRecreateConfig formRecreate;
        private DisplayNameConfig displayName;
        private boolean canEdit = true; // default to editable
        private boolean canOpen = true;
        private boolean useOriginalUrl = false;
        private boolean useRequestCookies = false;
        /**
         * Either set by configuration or filled in by validate() when canEdit is false;
         * getBlockEditInjection() throws while it is still null.
         */
        private ReplacementConfig blockEditInjection = null;
        private boolean isViewable = true;

        public void setDisplayName(DisplayNameConfig displayName) {
            this.displayName = displayName;
        }

        public DisplayNameConfig getDisplayName() {
            return displayName;
        }

        public void setUseOriginalUrl(boolean useOriginalUrl) {
            this.useOriginalUrl = useOriginalUrl;
        }

        public boolean getUseOriginalUrl() {
            return this.useOriginalUrl;
        }

        public boolean getUseRequestCookies() {
            return this.useRequestCookies;
        }

        public void setUseRequestCookies(boolean useRequestCookies) {
            this.useRequestCookies = useRequestCookies;
        }

        public PendingConfig() {
        }

        /**
         * The array is cloned, so the caller keeps ownership of its own array; a null argument
         * throws NullPointerException.
         */
        public void setOnOpenPendingResponse(WriteResponseConfig[] onOpenPendingResponse) {
            this.onOpenPendingResponse = onOpenPendingResponse.clone();
        }

        public WriteResponseConfig[] getOnOpenPendingResponse() {
            return this.onOpenPendingResponse;
        }

        public void setFormRecreate(FormRecreateConfig FormRecreate) {
            this.formRecreate = FormRecreate;
        }

        public FormRecreateConfig getFormRecreate() {
            return this.formRecreate;
        }

        public void setCanEdit(boolean canEdit) {
            this.canEdit = canEdit;
        }

        public boolean isCanEdit() {
            return this.canEdit;
        }

        public void setCanOpen(boolean canOpen) {
            this.canOpen = canOpen;
        }

        public boolean isCanOpen() {
            return this.canOpen;
        }

        /**
         * Validates each open-pending response, then the form-recreate rules, then the display
         * name. After that it fills in a default injection when editing is disabled and none was
         * configured. So setCanEdit(false) must come before this call for the default to exist,
         * and calling it again keeps whatever injection is already set.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (this.onOpenPendingResponse != null) {
                for (WriteResponseConfig openPending : onOpenPendingResponse) {
                    openPending.validate();
                }
            }
            if (this.formRecreate != null) {
                this.formRecreate.validate();
            }
            if (this.displayName != null) {
                this.displayName.validate();
            }
            // when editing is disabled and no injection is configured, inject a script that tells the user
            if (!this.canEdit && blockEditInjection == null) {
                blockEditInjection = new ReplacementConfig();
                // The case-insensitive pattern finds the closing body tag, and the replacement
                // writes that tag again after the script, so the page keeps its closing tag. The
                // script shows the alert once on load and again on each click of the element it
                // looks up by id.
                blockEditInjection.setToReplace("(?i)</body>");
                blockEditInjection.setReplaceWith("<script type=\"text/javascript\">function noEditNotify() { alert(\"NOTE: This particular pending item can be viewed but not re-edited. To re-edit, first delete this pending item and then re-edit from the original.\"); } noEditNotify(); var x = document.getElementById(\"ctl00_PageStateActionButton\"); x.onclick = noEditNotify;</script></body>");
            }
            if (blockEditInjection != null) {
                blockEditInjection.validate();
            }
        }

        /**
         * Throws WrappedException when no injection is set, which after validate() only happens
         * while canEdit is true and none was configured.
         */
        public ReplacementConfig getBlockEditInjection() throws WrappedException {
            if (blockEditInjection == null) {
                throw new WrappedException("No blockEditInjection configured");
            }
            return this.blockEditInjection;
        }

        public void setBlockEditInjection(ReplacementConfig blockEditInjection) {
            this.blockEditInjection = blockEditInjection;
        }

        public boolean isViewable() {
            return isViewable;
        }

        public void setViewable(boolean isViewable) {
            this.isViewable = isViewable;
        }

        private static final long serialVersionUID = -8909674819384173939L;
    }

    /**
     * Rules for rebuilding a form when a pending item is reopened: DOM mode entries, inputs to
     * leave out, control transforms and whether to reuse the submitted form HTML.
     */
    public static class FormRecreateConfig implements MoboConfigBase {
        private DomModeConfig[] domMode;
        private ExcludedInputsConfig[] excludedInputs;
        private FormControlTransformsConfig[] formControlTransforms;
        private boolean useSubmittedFormHtml = false;

        public FormRecreateConfig() {
        }

        public void setUseSubmittedFormHtml(boolean useSubmittedFormHtml) {
            this.useSubmittedFormHtml = useSubmittedFormHtml;
        }

        public boolean getUseSubmittedFormHtml() {
            return useSubmittedFormHtml;
        }

        /**
         * Unlike the other array setters, a null argument is ignored and any earlier list stays in
         * place; otherwise the array is cloned.
         */
        public void setExcludedInputs(ExcludedInputsConfig[] excludedInputs) {
            if (excludedInputs != null) {
                this.excludedInputs = excludedInputs.clone();
            }
        }

        public ExcludedInputsConfig[] getExcludedInputs() {
            return excludedInputs;
        }

        /**
         * True when any configured exclusion names exactly this input; with no exclusions every
         * input is kept. The comparison is case-sensitive, so "Email" does not exclude "email".
         */
        public boolean isExcludedInput(String name) {
            if (this.excludedInputs != null) {
                for (ExcludedInputsConfig excluded : excludedInputs) {
                    if (excluded.isExcluded(name)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void setDomMode(DomModeConfig[] domMode) {
            this.domMode = domMode;
        }

        public DomModeConfig[] getDomMode() {
            return domMode;
        }

        public FormControlTransformsConfig[] getFormControlTransforms() {
            return this.formControlTransforms;
        }

        public void setFormControlTransforms(FormControlTransformsConfig[] formControlTransforms) {
            this.formControlTransforms = formControlTransforms;
        }

        /**
         * Checks excluded inputs, then DOM modes, then control transforms; a null element in any
         * array throws NullPointerException.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (this.excludedInputs != null) {
                for (ExcludedInputsConfig excludes : excludedInputs) {
                    excludes.validate();
                }
            }
            if (this.domMode != null) {
                for (DomModeConfig dom : domMode) {
                    dom.validate();
                }
            }
            if (this.formControlTransforms != null) {
                for (FormControlTransformsConfig formControlTransform : formControlTransforms) {
                    formControlTransform.validate();
                }
            }
        }

        private static final long serialVersionUID = 5701620724190240552L;
    }

    /**
     * One regex substitution: every match of in is replaced by out.
     */
    public static class ReplacementValuesConfig implements MoboConfigBase {
        private String in;
        private String out;

        public ReplacementValuesConfig() {
        }

        public void setIn(String in) {
            this.in = in;
        }

        public String getIn() {
            return in;
        }

        /**
         * Turns the two-character sequences backslash-r, backslash-n and backslash-t into a real
         * carriage return, newline and tab, so a value written as a\nb becomes a, newline, b. A
         * null argument throws NullPointerException.
         */
        public void setOut(String out) {
            this.out = out.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");

        }

        public String getOut() {
            return out;
        }

        /**
         * in is a regex and out is a regex replacement, so "$1" in out inserts group 1, and a
         * literal "$" or "\" must be escaped in configuration. Both fields must be set before this
         * is called.
         */
        public String applyReplacement(String input) {
            return input.replaceAll(in, out);
        }

        @Override
        public String toString() {
            return "Replacement: in: '" + in + "' out: '" + out + "'";
        }

        /**
         * Performs no checks, so a bad pattern only fails when applyReplacement runs.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }

        private static final long serialVersionUID = -6987620083353458471L;
    }

    public static class WriteRequestParser implements MoboConfigBase {
        private static final String DELIM = "%%";

        private ParsedRequestValue[] variables;
        private ParsedRequestValue[] vars;

        public WriteRequestParser() {
            super();
        }

        public ParsedRequestValue[] getVars() {
            return vars;
        }

        /**
         * Stores a clone of the array; a null argument throws NullPointerException.
         */
        public void setVars(ParsedRequestValue[] vars) {
            this.vars = vars.clone();
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (variables != null) {
                for (ParsedRequestValue var : variables) {
                    var.validate();
                }
            }
        }

        private static final long serialVersionUID = 6271807399273149521L;
    }


    /**
     * Pairs regex replacements with parsed variables; validate() checks every var first and then
     * every replacement.
     */
    public static class TransformsConfig implements MoboConfigBase {

        private ReplacementValuesConfig[] replacements;
        private ParsedRequestValue[] vars;

        public TransformsConfig() {
        }

        public void setVars(ParsedRequestValue[] vars) {
            this.vars = vars.clone();
        }

        public ParsedRequestValue[] getVars() {
            return vars;
        }

        public void setReplacements(ReplacementValuesConfig[] replacements) {
            this.replacements = replacements.clone();
        }

        public ReplacementValuesConfig[] getReplacements() {
            return replacements;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (vars != null) {
                for (ParsedRequestValue var : vars) {
                    var.validate();
                }
            }
            if (replacements != null) {
                for (ReplacementValuesConfig replacement : replacements) {
                    replacement.validate();
                }
            }
        }

        private static final long serialVersionUID = 2916220249302240902L;
    }

    /**
     * Extracts one named value from a request or response in one of three modes. String mode
     * regex-matches the URL, headers or body. Binary mode strips a regex-matched prefix from the
     * body bytes. Prefixed-binary mode reads an offset from the body and drops that many bytes.
     * Failures raise WrappedException unless optional is set.
     */
    public static class ParsedRequestValue extends StringTranscoderConfig {
        private String name;
        private String value;
        private String source;
        private String operation;
        private String cachedSource;
        private boolean isBinary = false;
        private boolean checkUrl = false;
        private boolean isCachedSource = false;
        private boolean isPrefixedBinary = false;

        /**
         * Added to the number read from the body in prefixed-binary mode; offsetHex selects base
         * 16 instead of base 10 for reading that number.
         */
        private long offsetConstantDecimal = 0l;
        private boolean offsetHex = false;

        private String subPath;
        private Pattern subPathPattern;
        private String headers;
        private Pattern headersPattern;
        private String body;
        private Pattern bodyPattern;
        private String binary;
        private String prefixedBinary;
        /**
         * Null means the last capturing group is used; see parseString.
         */
        private Integer group;

        // when set, a failed parse yields an empty string instead of an exception
        private boolean optional = false;

        // encode the result as a get/post parameter by doing an arg encode
        private boolean encodeToArg = false;

        // decode the result as a URL by doing a URL decode
        private boolean decodeToUrl = false;

        /**
         * Stores the argument in name and turns on prefixed-binary mode, so the getter returns the
         * same field as getName(); setBinary works the same way for binary mode.
         */
        public void setPrefixedBinary(String name) {
            this.name = name;
            this.isPrefixedBinary = true;
        }

        public String getPrefixedBinary() {
            return this.name;
        }

        public void setOffsetConstantDecimal(long offsetConstantDecimal) {
            this.offsetConstantDecimal = offsetConstantDecimal;
        }

        public long getOffsetConstantDecimal() {
            return offsetConstantDecimal;
        }

        public void setOffsetHex(boolean offsetHex) {
            this.offsetHex = offsetHex;
        }

        public boolean getOffsetHex() {
            return this.offsetHex;
        }

        public void setOptional(boolean optional) {
            this.optional = optional;
        }

        public boolean getOptional() {
            return this.optional;
        }

        public void setEncodeToArg(boolean encodeToArg) {
            this.encodeToArg = encodeToArg;
        }

        public boolean getEncodeToArg() {
            return this.encodeToArg;
        }

        public void setDecodeToUrl(boolean decodeToUrl) {
            this.decodeToUrl = decodeToUrl;
        }

        public boolean isDecodeToUrl() {
            return this.decodeToUrl;
        }


        public void setOperation(String operation) {
            this.operation = operation;
        }

        public String getOperation() {
            return operation;
        }

        /**
         * Writes the same source field as setSource and marks it as cached; getCachedSource
         * returns it only after this setter has been used, and null otherwise.
         */
        public void setCachedSource(String source) {
            this.isCachedSource = true;
            this.source = source;
        }

        public String getCachedSource() {
            return isCachedSource ? source : null;
        }

        public ParsedRequestValue() {
            super();
        }

        public ParsedRequestValue(ParsedRequestValue var) {
            super();
        }

        /**
         * Creates a literal variable: with no pattern set, parseString falls back to value, and
         * applyVariable substitutes it directly.
         */
        public ParsedRequestValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }

        public void setCheckUrl(boolean checkUrl) {
            this.checkUrl = checkUrl;
        }

        public boolean getCheckUrl() {
            return checkUrl;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        /**
         * Reports 0 when no group was set, though parseString treats an unset group as the last
         * group rather than group 0.
         */
        public int getGroup() {
            return group != null ? group : 0;
        }

        public void setBinary(String name) {
            this.name = name;
            this.isBinary = true;
        }

        public String getBinary() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The regex is compiled here, so an invalid pattern throws PatternSyntaxException at
         * configuration time and a null argument throws NullPointerException; setHeaders and
         * setBody follow the same rule.
         */
        public void setSubPath(String subPath) {
            this.subPath = subPath;
            subPathPattern = Pattern.compile(subPath);
        }

        public String getSubPath() {
            return subPath;
        }

        public Pattern getSubPathPattern() {
            return subPathPattern;
        }

        public void setHeaders(String headers) {
            this.headers = headers;
            headersPattern = Pattern.compile(headers);
        }

        public String getHeaders() {
            return headers;
        }

        public Pattern getHeadersPattern() {
            return headersPattern;
        }

        public void setBody(String body) {
            this.body = body;
            bodyPattern = Pattern.compile(body);
        }

        public String getBody() {
            return body;
        }

        public Pattern getBodyPattern() {
            return bodyPattern;
        }


        /**
         * Parses a bare body string by passing empty URL and headers to parseString, so a subPath
         * or headers pattern is matched against "" instead of the body. An optional value turns a
         * failure into "".
         */
        public String parse(String body) throws WrappedException {
            try {
                return parseString("", "", body);
            } catch (WrappedException e) {
                if (!this.optional) {
                    throw e;
                } else {
                    return "";
                }
            }
        }

        /**
         * Chooses the mode from the flags, checking binary before prefixed-binary, and returns a
         * BodyBuffer in either binary mode or a String otherwise. Only WrappedException becomes ""
         * for optional values; other exceptions, such as NumberFormatException from a non-numeric
         * prefix, pass through.
         */
        public Object parse(String url, HttpRequest request, int timeoutMs) throws WrappedException {
            try {
                if (isBinary) {
                    return parseBinary(url, request.getHead(false), request.getBody(), timeoutMs);
                } else if (isPrefixedBinary) {
                    return parsePrefixedBinary(url, request.getHead(false), request.getBody(), timeoutMs);
                } else {
                    return parseString(url, request.getHead(false), request.getBodyAsString());
                }
            } catch (WrappedException e) {
                if (!this.optional) {
                    throw e;
                } else {
                    return "";
                }
            }
        }

        /**
         * Same dispatch as the request form, but reads the response head and body.
         */
        public Object parse(String url, HttpResponse response, int timeoutMs) throws WrappedException {
            try {
                if (isBinary) {
                    return parseBinary(url, response.getHead(), response.getBody(), timeoutMs);
                } else if (isPrefixedBinary) {
                    return parsePrefixedBinary(url, response.getHead(), response.getBody(), timeoutMs);
                } else {
                    return parseString(url, response.getHead(), response.getBodyAsString());
                }
            } catch (WrappedException e) {
                if (!this.optional) {
                    throw e;
                } else {
                    return "";
                }
            }
        }

        // body of the post has a field which indicates the offset of where the actual 'binary' part starts
        private BodyBuffer parsePrefixedBinary(String url, String headers, byte[] body, int timeoutMs) throws WrappedException {
            // The prefix is read from the body text using the string-mode rules, so the pattern,
            // group, encoding flags and transcode step all apply to it. For example, prefix "1A"
            // with offsetHex true and offsetConstantDecimal 4 gives 26 + 4 = 30, and a 100-byte
            // body becomes its last 70 bytes.
            BodyBuffer bodyBuffer = new BodyBuffer(body, timeoutMs);
            // grab the prefix value which tells us length of the prefix and subsequently the offset

            String prefix = parseString(url, headers, new String(bodyBuffer.getBody()));
            long offset = offsetConstantDecimal + Long.parseLong(prefix, (offsetHex) ? 16 : 10);
            // When the offset reaches or passes the body length, the buffer is returned with its
            // body unchanged.
            if (offset < body.length) {
                byte[] newBody = new byte[bodyBuffer.getBody().length - (int) offset];
                System.arraycopy(bodyBuffer.getBody(), (int) offset, newBody, 0, newBody.length);
                bodyBuffer.writeBody(newBody);
            }
            return bodyBuffer;
        }

        /**
         * Needs a body pattern that matches at the start of the body text (lookingAt, not a full
         * match). The bytes up to the match end are dropped and the rest is written back into the
         * buffer, with the character index of the match end used as the byte count. A missing
         * pattern, a null body or no match throws WrappedException.
         */
        private BodyBuffer parseBinary(String url, String headers, byte[] body, int timeoutMs) throws WrappedException {
            BodyBuffer bodyBuffer = new BodyBuffer(body, timeoutMs);
            Matcher bodyMatcher = null;
            if (bodyPattern != null && body != null) {
                bodyMatcher = bodyPattern.matcher(new String(bodyBuffer.getBody()));
                if (bodyMatcher.lookingAt()) {
                    int offset = bodyMatcher.end();
                    byte[] newBody = new byte[bodyBuffer.getBody().length - offset];
                    System.arraycopy(bodyBuffer.getBody(), offset, newBody, 0, newBody.length);
                    bodyBuffer.writeBody(newBody);
                    return bodyBuffer;
                }
            }
            throw new WrappedException("Unable to find " + body + ", url=" + url + " input(bytes)=" + ((body != null) ? body.length : 0));
        }

        /**
         * Uses the first configured pattern in the order subPath, headers, body, and it must match
         * the whole input. The configured group is returned if it exists, otherwise the last
         * group, which is group 0 (the whole match) when there are no capturing groups. For
         * example, "id=(\d+)&n=(\w+)" on "id=7&n=bob" returns "bob" with no group set and "7" with
         * group 1. With no match or an out-of-range group, value is used, and if that is null too,
         * WrappedException is thrown.
         */
        private String parseString(String url, String headers, String body) throws WrappedException {
            String result = null;
            Matcher parser = null;
            if (subPathPattern != null) {
                parser = subPathPattern.matcher(url);
            } else if (headersPattern != null) {
                parser = headersPattern.matcher(headers);
            } else if (bodyPattern != null && body != null) {
                parser = bodyPattern.matcher(body);
            }
            // A group number above groupCount falls back to value instead of raising
            // IndexOutOfBoundsException.
            if (parser != null && parser.matches() && (group == null || group <= parser.groupCount())) {
                result = parser.group((group != null) ? group : parser.groupCount());
            } else if (value != null) {
                result = value;
            }
            if (result == null) {
                throw new WrappedException("Unable to find " + name + ", url=" + url + " headers=" + headers + " body=" + body);
            } else {
                try {
                    // At most one conversion runs, and encodeToArg takes precedence. With
                    // decodeToUrl, "a%2Fb+c" decodes to "a/b c" and then becomes "a/b%20c". The
                    // inherited transcode step runs afterwards. On UnsupportedEncodingException
                    // the result is returned as it stood before the failing call.
                    if (encodeToArg) {
                        // Any %20 that percentEncode emits becomes "+", the form used for spaces
                        // in query and form fields.
                        result = UrlUtil.percentEncode(result).replaceAll("%20", "+");
                    } else if (decodeToUrl) {
                        result = URLDecoder.decode(result, "UTF-8").replaceAll(" ", "%20");
                    }
                    result = transcode(result);
                } catch (UnsupportedEncodingException e) {
                }
                return result;
            }
        }

        public static final String VAR_DELIM = "%%";

        /**
         * Replaces each %%name%% in the text with value, kept literal by quoteReplacement; for
         * example, name "id" and value "42" turn "/item/%%id%%" into "/item/42". Both name and
         * value must be set, and parse() never stores its result in value.
         */
        public String applyVariable(String stringToBeModified) throws WrappedException {
            if (value == null || name == null) {
                throw new WrappedException("No value set for variable named " + name);
            }
            return stringToBeModified.replaceAll(VAR_DELIM + name + VAR_DELIM, Matcher.quoteReplacement(value));
        }

        /**
         * Returns the request untouched; updateResponse likewise returns the response as given.
         */
        public HttpRequest updateRequest(HttpRequest request) {
            return request;
        }

        public HttpResponse updateResponse(String url, HttpResponse response) {
            return response;
        }

        private static final long serialVersionUID = 4485094736906791738L;
    }

    /**
     * One input name to leave out when a form is rebuilt; isExcluded calls equals on name, so name
     * must be set.
     */
    public static class ExcludedInputsConfig implements MoboConfigBase {
        private String name;

        public ExcludedInputsConfig() {
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isExcluded(String inputName) {
            return this.name.equals(inputName);
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }

        private static final long serialVersionUID = 5701620724190240552L;
    }

    public static class DomModeConfig implements MoboConfigBase {
        private String arg;
        private String match;
        private String destSelector;

        public DomModeConfig() {
        }

        public void setArg(String arg) {
            this.arg = arg;
        }

        public String getArg() {
            return arg;
        }

        public void setMatch(String match) {
            this.match = match;
        }

        public String getMatch() {
            return match;
        }

        public void setDestSelector(String destSelector) {
            this.destSelector = destSelector;
        }

        public String getDestSelector() {
            return destSelector;
        }

        /**
         * Exactly one of match and destSelector must be set; arg is not checked.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (match == null && destSelector == null) {
                throw new IllegalArgumentException("Must specify either match or destSelector");
            }
            if (match != null && destSelector != null) {
                throw new IllegalArgumentException("Can't specify both match and destSelector");
            }
        }

        private static final long serialVersionUID = 2799479499205974503L;
    }

    /**
     * Plain holder for name, value and source; validate accepts any combination, including all
     * null.
     */
    public static class SubmitHandlerVariableConfig implements MoboConfigBase {
        private String name;
        private String value;
        private String source;

        public SubmitHandlerVariableConfig() {
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }

        private static final long serialVersionUID = -4147717869452389428L;
    }

    /**
     * Settings for identifying a write request: whether several pending copies may exist, the
     * response served while one is pending, the request parser and the values that make up the
     * request's identity.
     */
    public static class RequestConfig implements MoboConfigBase {
        private boolean multiplePendingAllowed;
        private WriteResponseConfig onPendingResponse;
        private WriteRequestParser requestParser;
        private ParsedRequestValue[] uniqueIdentifiers;

        public RequestConfig() {
        }

        public void setMultiplePendingAllowed(boolean multiplePendingAllowed) {
            this.multiplePendingAllowed = multiplePendingAllowed;
        }

        public boolean getMultiplePendingAllowed() {
            return multiplePendingAllowed;
        }

        public void setOnPendingResponse(WriteResponseConfig onPendingResponse) {
            this.onPendingResponse = onPendingResponse;
        }

        public WriteResponseConfig getOnPendingResponse() {
            return onPendingResponse;
        }

        public void setRequestParser(WriteRequestParser requestParser) {
            this.requestParser = requestParser;
        }

        public WriteRequestParser getRequestParser() {
            return requestParser;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            if (onPendingResponse != null) {
                onPendingResponse.validate();
            }
            if (requestParser != null) {
                requestParser.validate();
            }
            if (uniqueIdentifiers != null) {
                for (ParsedRequestValue parsedRequestValue : uniqueIdentifiers) {
                    parsedRequestValue.validate();
                }
            }
        }

        /**
         * Throws WrappedException when no identifiers are configured, rather than returning null
         * or an empty array.
         */
        public ParsedRequestValue[] getUniqueIdentifiers() throws WrappedException {
            if (uniqueIdentifiers == null) {
                throw new WrappedException("No unique identifiers defined");
            }
            return uniqueIdentifiers;
        }

        public void setUniqueIdentifiers(ParsedRequestValue[] uniqueIdentifiers) {
            this.uniqueIdentifiers = uniqueIdentifiers;
        }

        private static final long serialVersionUID = -5703493506480629824L;
    }

    /**
     * A request matcher whose inherited subPath, headers and body patterns act as templates with
     * %%var%% placeholders, filled by parse() from a live request; it also names a handler and
     * holds a configured and a generated response.
     */
    public static class WriteResponseConfig extends RequestMatcherConfig {
        private static final String DELIM = "%%";
        private ParsedRequestValue[] vars;
        private String handler;
        private CacheResponseConfig response;
        private CacheResponseConfig generatedResponse;
        private String originalSubPath;
        private String originalHeaders;
        private String originalBody;
        private boolean useCacheResponse = false;

        public WriteResponseConfig() {
            this.response = null;
        }

        @Override
        public void validate() {
            if (generatedResponse != null) {
                generatedResponse.validate();
            }
            if (vars != null) {
                for (ParsedRequestValue var : vars) {
                    var.validate();
                }
            }
            if (response != null) {
                response.validate();
            }
        }

        /**
         * Captures the template patterns on the first parse only, so each later parse starts from
         * the unfilled templates and not from the previous call's filled-in patterns. A pattern
         * that was null stays uncaptured until it becomes non-null.
         */
        private void saveOriginalParams() {
            if (this.originalSubPath == null) {
                this.originalSubPath = getSubPath();
            }
            if (this.originalHeaders == null) {
                this.originalHeaders = getHeaders();
            }
            if (this.originalBody == null) {
                this.originalBody = getBody();
            }
        }


        public void setHandler(String handler) {
            this.handler = handler;
        }

        public String getHandler() {
            return handler;
        }

        public void setVars(ParsedRequestValue[] vars) {
            this.vars = vars.clone();
        }

        public ParsedRequestValue[] getVars() {
            return vars;
        }

        /**
         * Case-insensitive lookup that returns the first var with the given name; vars must be
         * set, and an unknown name throws WrappedException.
         */
        public ParsedRequestValue getVariable(String varName) throws WrappedException {
            for (ParsedRequestValue var : vars) {
                if (var.getName().equalsIgnoreCase(varName)) {
                    return var;
                }
            }
            throw new WrappedException("No variable named " + varName);
        }

        /**
         * Returns at once without vars. Otherwise it parses each var from the request, and each
         * String result replaces its placeholder in working copies of the three templates; after
         * every substitution the copy is written back through the inherited setter. A var that
         * fails is skipped and its placeholder stays. BodyBuffer results are released at once,
         * since only strings are substituted.
         */
        public void parse(String url, HttpRequest request, int timeoutMs) {
            if (vars == null) {
                return;
            }
            saveOriginalParams();
            String calcSubPath = this.originalSubPath;
            String calcHeaders = this.originalHeaders;
            String calcBody = this.originalBody;
            for (ParsedRequestValue var : vars) {
                try {
                    Object result = var.parse(url, request, timeoutMs);
                    if (result instanceof String) {
                        String varName = DELIM + var.getName() + DELIM;
                        if (calcSubPath != null) {
                            // Values replacing placeholders in the subPath and headers are not
                            // regex-quoted, so regex characters in the value take effect, while
                            // "$" and "\" stay literal. Afterwards the whole string is URL-decoded.
                            calcSubPath = calcSubPath.replaceAll(varName, Matcher.quoteReplacement((String) result));
                            setSubPath(calcSubPath);
                        }
                        if (calcHeaders != null) {
                            calcHeaders = calcHeaders.replaceAll(varName, Matcher.quoteReplacement((String) result));
                            setHeaders(calcHeaders);
                        }
                        if (calcBody != null) {
                            // Body values are wrapped with Pattern.quote so they match literally:
                            // a value "a.b" turns "id=%%id%%" into "id=\Qa.b\E", where the dot
                            // matches only a dot.
                            calcBody = calcBody.replaceAll(varName, Matcher.quoteReplacement(Pattern.quote((String) result)));
                            setBody(calcBody);
                        }
                    }
                    if (result instanceof BodyBuffer) {
                        ((BodyBuffer) result).release();
                    }
                } catch (WrappedException e) {
                }
            }
            // Decoding runs on the filled-in pattern using the default message charset, so "%2F"
            // becomes "/" and "+" becomes a space before the pattern is recompiled.
            try {
                String subPath = getSubPath();
                if (subPath != null) {
                    subPath = URLDecoder.decode(subPath, HttpMessage.DEFAULT_CHARSET.name());
                    setSubPath(subPath);
                }
            } catch (UnsupportedEncodingException e) {
            }

            try {
                String headers = getHeaders();
                if (headers != null) {
                    headers = URLDecoder.decode(headers, HttpMessage.DEFAULT_CHARSET.name());
                    setHeaders(headers);
                }
            } catch (UnsupportedEncodingException e) {
            }

        }

        /**
         * Maps each var's name to its parsed result: a String, a BodyBuffer in either binary mode,
         * or "" for a failed optional var. Nothing is released here, and a repeated name keeps the
         * last var's result. Any failure is rethrown wrapped and stops the loop. With no vars the
         * map is empty.
         */
        public Map<String, Object> getReplacementValues(String renderedUrl, HttpRequest requestForWrite, int timeoutMs) throws WrappedException {

            HashMap<String, Object> replacementValues =
                    new HashMap<String, Object>();
            if (getVars() != null) {
                for (ParsedRequestValue c : getVars()) {
                    Object replacementValue = null;
                    try {
                        replacementValue = c.parse(renderedUrl, requestForWrite, timeoutMs);
                    } catch (WrappedException e) {
                        throw new WrappedException(e);
                    }
                    replacementValues.put(c.getName(), replacementValue);
                }
            }
            return replacementValues;
        }

        public CacheResponseConfig getResponse() {
            return this.response;
        }

        public void setResponse(CacheResponseConfig response) {
            this.response = response;
        }

        /**
         * Throws WrappedException when no generated response is configured; getResponse, by
         * contrast, may return null.
         */
        public CacheResponseConfig getGeneratedResponse() throws WrappedException {
            if (generatedResponse == null) {
                throw new WrappedException("No generatedResponse configured");
            }
            return generatedResponse;
        }

        public void setGeneratedResponse(CacheResponseConfig generatedResponse) {
            this.generatedResponse = generatedResponse;
        }

        public boolean isUseCacheResponse() {
            return useCacheResponse;
        }

        public void setUseCacheResponse(boolean useCacheResponse) {
            this.useCacheResponse = useCacheResponse;
        }

        private static final long serialVersionUID = 4021070600001702811L;
    }
}
