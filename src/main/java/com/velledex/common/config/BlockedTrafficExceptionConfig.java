package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One rule matching a thrown exception by simple class name and optional message regex, optionally
 * limited to tunneled traffic.
 */
public class BlockedTrafficExceptionConfig implements MoboConfigBase {
    /**
     * This is used to decide whether the given exception configuration is for tunneled traffic only.
     */
    private boolean tunneledTrafficOnly = true;
    /**
     * This is used to correlate a thrown exception with an exception type.  If null, and when the
     * exception message assigned in exceptionMessageRegEx matches the actual thrown exception's,
     * the actual thrown exception is considered a match.
     */
    private String exceptionType;
    /**
     * This regex is evaluated against the thrown exception's message.  The traffic is
     * considered blocked only if it is the same exception as in exceptionType and the exception
     * message matches this regex.
     */
    private String exceptionMessageRegEx;
    /**
     * Compiled from exceptionMessageRegEx.
     */
    private Pattern exceptionMessagePattern;

    /**
     * The no-argument constructor leaves the pattern uncompiled until validate runs; until then
     * message matching is skipped.
     */
    public BlockedTrafficExceptionConfig() {
    }

    public BlockedTrafficExceptionConfig(boolean tunneledTrafficOnly, String exceptionType,
                                         String exceptionMessageRegEx) throws PatternSyntaxException {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
        this.exceptionType = exceptionType;
        this.exceptionMessageRegEx = exceptionMessageRegEx;
        setExceptionMessagePattern();
    }

    /**
     * A null or empty regex leaves any previously compiled pattern in place, so an empty regex
     * matches every message.
     */
    private void setExceptionMessagePattern() throws PatternSyntaxException {
        if (exceptionMessageRegEx != null && !exceptionMessageRegEx.isEmpty()) {
            exceptionMessagePattern = Pattern.compile(exceptionMessageRegEx);
        }
    }

    public boolean isTunneledTrafficOnly() {
        return tunneledTrafficOnly;
    }

    public void setTunneledTrafficOnly(boolean tunneledTrafficOnly) {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getExceptionMessageRegEx() {
        return exceptionMessageRegEx;
    }

    /**
     * The pattern is not recompiled here; validate must be called for the new regex to take
     * effect.
     */
    public void setExceptionMessageRegEx(String exceptionMessageRegEx) {
        this.exceptionMessageRegEx = exceptionMessageRegEx;
    }

    private boolean isExceptionMatch(final Exception exception) {
        if (exception == null) {
            return false;
        }
        // Exception has to match if specified
        if (exceptionType != null && !exception.getClass().getSimpleName().equals(exceptionType)) {
            return false;
        }
        // Exception message has to match if specified
        return exceptionMessagePattern == null || (exception.getMessage() != null
                && exceptionMessagePattern.matcher(exception.getMessage()).matches());
    }

    /**
     * Determine whether the given exception is a blocked traffic
     * response for this config
     *
     * @param tunneledTraffic true iff the traffic being handled was tunneled
     * @return true iff the traffic qualifies for this config and the exception matches it
     */
    public boolean isBlocked(boolean tunneledTraffic, final Exception exception) {
        // Tunneled traffic only if configured as such
        return (!tunneledTrafficOnly || tunneledTraffic) && isExceptionMatch(exception);
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Compiling here is what fills exceptionMessagePattern for configs built by the
        // no-argument constructor and setters.
        if (exceptionMessageRegEx != null) {
            try {
                setExceptionMessagePattern();
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Invalid regex: " + exceptionMessageRegEx);
            }
        }
    }
}
