package com.velledex.common.config;

import com.velledex.common.account.Account2;
import com.velledex.common.model.BaseModel;
import com.velledex.q.error.WrappedException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * A collection of crawler configuration parameters.
 */
public class CrawlConfig implements MoboConfigBase {

    /**
     * Just a default serial version UID
     */
    private static final long serialVersionUID = 307821354678616323L;

    /**
     * Default name of the attribute that marks the element currently being synced.
     */
    public static final String MOBO_SYNC_ELEM_ATTR = "MOBO_SYNC";

    /** Upper bound for the custom sync depth */
    public static final int MAX_SYNC_DEPTH = 99;

    /** Lower bound for the sync depth */
    public static final int MIN_SYNC_DEPTH = 1;

    /** Maximum number of links to follow automatically from the starting URL */
    private int depth = 1;

    /** Upper limit applied to depth; negative if no custom limit is defined */
    private int depthMax = -1;

    /** The maximum number of differences between two page that will still be considered the same page */
    private double threshold = 0.0;

    /** Maximum number of milliseconds to wait for a page to synchronize/render */
    private int timeout = 60000;

    /** Maximum time in milliseconds to wait for all downloads/uploads to complete */
    private long timeoutFile = TimeUnit.MINUTES.toMillis(5);

    /** Should crawl stop on error where possible? */
    private boolean stopOnError = false;

    /** The configuration on which eventables to actually try */
    private EventableConfig[] eventables;

    /** The configuration on which eventables meaningfully alter pages */
    private EventableConfig[] eventableCandidates;

    /** Stores the attribute comparisons to perform when analyzing two versions of a page */
    private CompareConfig[] compares;

    /** The sub-paths of pages to crawl repeatedly with different accounts */
    private AccountMatchConfig[] includes;

    /** Filters defining pages on which to ignore eventables (other than following links) */
    private RequestMatcherConfig[] excludes;

    /**
     * Patterns added here are checked by isDownload before the built-in defaults; the empty
     * default means only the built-in patterns apply.
     */
    private RequestMatcherConfig[] downloads = new RequestMatcherConfig[0];

    private boolean waitQuiesced = true;

    /** Whether attribute names are treated as lower case */
    private boolean attrNameLowerCase = true;

    /**
     * Scoping the crawl map to just the URL path, or everything, including query
     * parameters?
     */
    private boolean urlScoped = true;

    /** Should we scope the crawl map to the account used too? */
    private boolean urlAccountScoped = false;

    /** If a URL points to a binary file should we download it? */
    private boolean detectDownload = true;

    /**
     * Whether a download request should just end the page load instead of redirecting back
     */
    private boolean downloadEndsNav = false;

    private boolean downloadWithoutNav = false;

    /** If true, then opening a new window will end the crawl in one */
    private boolean newWindowEndsNav = true;

    /** How many concurrent pending/parallel actions to try */
    private int maxAsyncConcurrent = 5;

    /**
     * Returned and stored as set, with no check or conversion in this class; -1 is the initial
     * value.
     */
    private long minFreshTime = -1;

    /** Can incremental syncs be paused in the GUI? */
    private boolean incrSyncPausable = false;

    /** Can incremental syncs be cancelled in the GUI? */
    private boolean incrSyncCancellable = false;

    /**
     * If false, then an incremental sync will terminate the app as soon as the
     * crawl is done or after {@link #incrSyncProcessExitDelay}. If true, the user is
     * able to continue using the selected app after an incremental sync.
     */
    private boolean incrSyncInBackground = true;

    /** Milliseconds after which incremental sync will exit the app unless it is
     * put in background.
     */
    private int incrSyncProcessExitDelay = 10000;

    /** Can remote syncs be paused in the GUI? */
    private boolean remoteSyncPausable = true;

    /** Can remote syncs be cancelled in the GUI? */
    private boolean remoteSyncCancellable = true;

    /** Same as {@link #incrSyncInBackground} but for remote syncs */
    private boolean remoteSyncInBackground = false;

    /** Same as {@link #incrSyncProcessExitDelay} but for remote syncs */
    private int remoteSyncProcessExitDelay = 10000;

    /**
     * Read only through its getter here; this class applies no range check to it.
     */
    private int idleCpuThreshold = 30;

    private boolean requireIdleCpu = false;

    /**
     * Amount of time to wait with no progress against wrapper to assume process
     * is hung
     */
    private Long progressTimeout = null;

    /** Default is progressTimeout = timeout * 5 */
    private int DEFAULT_PROGRESSTIMEOUT_MULTIPLIER = 5;

    /**
     * <p>
     * Regexes for the simple class names of exceptions or exception messages that
     * should fail the replay on first encounter.
     * </p>
     * <p>
     * Note: Exception messages are matched with {@link String#matches(String)},
     * therefore regexes must match the whole message.
     * </p>
     */
    private String[] fatalErrors = {IllegalAccessException.class.getSimpleName(),
        InterruptedException.class.getSimpleName()};

    /**
     * <p>
     * Regexes for the simple class names of exceptions or exception messages that
     * should reset the browser on first encounter.
     * </p>
     * <p>
     * Note: Exception messages are matched with {@link String#matches(String)},
     * therefore regexes must match the whole message.
     * </p>
     */
    private String[] resettableErrors = { TimeoutException.class.getSimpleName() };

    /**
     * specifies how many retries of an eventable or rollback are made after a
     * timeout/AlertException, or similar
     */
    private int maxPendingRetries = 3;

    /**
     * Whether downloads and new windows (which should both return to the main
     * window) should skip the reload of the nav path if, by now, we're at the last
     * item in the nav path
     */
    private boolean skipNavReloadOnLast = true;

    /**
     * Whether on the occurrence of an exception from an eventable, whether we should reload
     * the current base page and navigate back to the current spot
     */
    private boolean reloadOnEventableError = true;

    /**
     * Whether on the occurrence of an exception from an eventable, whether we should relaunch
     * the entire session, reload the last successful base url, and restore the nav path
     */
    private boolean restartOnEventableError = false;

    /**
     * the configured restore mode
     */
    private String restoreMode;;

    /** the configured dialog handlers */
    private DialogConfig[] dialogs = new DialogConfig[0];

    /**
     * the attribute value that will be added to the current element to indicate to the user what should be
     * clicked/edited next
     */
    private String currentElementAttr = MOBO_SYNC_ELEM_ATTR;

    /**
     * the priority at which to spawn the process.
     */
    private int priority = -1;

    /** Whether HTTP content is decoded automatically */
    private boolean autoHttpDecode = true;

    /**
     * Whether a restore should navigate directly to the browser URL.
     */
    private boolean restoreToBrowserUrl = false;

    /**
     * Shared by all instances and built on first use by getDownloadsUrls; never reassigned after
     * that.
     */
    private static RequestMatcherConfig[] DOWNLOADS_URLS;

    /**
     * Lazily creates the default URL patterns of files that are treated as downloads.
     *
     * @return a collection of downloads URL configurations
     */
    private static synchronized RequestMatcherConfig[] getDownloadsUrls()
    {
        // Synchronized lazy init, so concurrent first callers build the array only once.
        if (DOWNLOADS_URLS == null)
        {
            // Each pattern is matched against the bare file name that isDownload passes in, which
            // has no directory and no anchor. Leading ".*" lets any name with that extension
            // match, e.g. "report.pdf". ".?" adds one optional character, so ".doc" and ".docx"
            // both match.
            DOWNLOADS_URLS = new RequestMatcherConfig[]
            {
                new RequestMatcherConfig(".*\\.pdf"),
                new RequestMatcherConfig(".*\\.doc.?"),
                new RequestMatcherConfig(".*\\.ppt.?"),
                new RequestMatcherConfig(".*\\.pps.?"),
                new RequestMatcherConfig(".*\\.xls.?"),
                new RequestMatcherConfig(".*\\.xs[nf]"),
                new RequestMatcherConfig(".*\\.xml"),
                new RequestMatcherConfig(".*\\.msg"),
                new RequestMatcherConfig(".*\\.bmp"),
                new RequestMatcherConfig(".*\\.jpg"),
                new RequestMatcherConfig(".*\\.jpeg"),
                new RequestMatcherConfig(".*\\.gif"),
                new RequestMatcherConfig(".*\\.png"),
                new RequestMatcherConfig(".*\\.wmv"),
                new RequestMatcherConfig(".*\\.mov"),
                new RequestMatcherConfig(".*\\.mpg"),
                new RequestMatcherConfig(".*\\.mpeg"),
                new RequestMatcherConfig(".*\\.mp4"),
                new RequestMatcherConfig(".*\\.mp4v"),
                new RequestMatcherConfig(".*\\.wav"),
                new RequestMatcherConfig(".*\\.mp3"),
                new RequestMatcherConfig(".*\\.zip.?"),
                new RequestMatcherConfig(".*\\.exe"),
            };
        }

        return DOWNLOADS_URLS;
    }

    public long getMinFreshTime()
    {
        return minFreshTime;
    }

    public void setMinFreshTime(long minFreshTime)
    {
        this.minFreshTime = minFreshTime;
    }

    /**
     * The helper receives eventables even when that field is null; this method does not test for
     * null the way the candidates getter does.
     */
    public List<EventableConfig> getEventablesBySubPath(String subPath, boolean isUrl) {
        return EventableConfig.getEventablesHelper(eventables, subPath, isUrl);
    }

    /**
     * Unlike the method above, this one throws on a null candidates array instead of passing it
     * on.
     */
    public List<EventableConfig> getEventableCandidatesBySubPath(String subPath, boolean isUrl)
            throws WrappedException
    {
        if (this.eventableCandidates == null)
        {
            throw new WrappedException("No candidates configured");
        }

        return EventableConfig.getEventablesHelper(eventableCandidates, subPath, isUrl);
    }

    public List<CompareConfig> getComparesBySubPath(String subPath, boolean isUrl)
    {
        // No compares configured gives an empty immutable list, so callers must not add to the
        // result.
        if (this.compares == null)
        {
            return Collections.emptyList();
        }

        List<CompareConfig> result = new LinkedList<CompareConfig>();
        for (CompareConfig m : this.compares)
        {
            if (m.isMatch(subPath, isUrl))
            {
                result.add(m);
            }
        }
        return result;
    }

    public int getDepth()
    {
        return depth;
    }

    /**
     * The value is clamped only while a custom maximum (greater than 0) is set, e.g. depthMax 10
     * with setDepth(50) stores 10. Because the clamp runs when depth is set, call setDepthMax
     * first. Depth values below MIN_SYNC_DEPTH are not rejected.
     */
    public void setDepth(int depth)
    {
        if (depthMax > 0)
        {
            this.depth = (depth > depthMax) ? depthMax : depth;
        }
        else
        {
            this.depth = depth;
        }
    }

    public void setDepthMax(int depthMax)
    {
        // Only the upper bound is clamped, e.g. 150 becomes 99. Negative values pass through and
        // mean "no custom limit".
        this.depthMax = (depthMax > MAX_SYNC_DEPTH) ? MAX_SYNC_DEPTH : depthMax;
    }

    public int getDepthMax() throws WrappedException
    {
        // The -1 default, or any negative value, means no custom depth limit, and the getter
        // reports that by throwing.
        if (depthMax < 0)
        {
            throw new WrappedException("No custom sync depth defined");
        }

        return depthMax;
    }

    public double getThreshold()
    {
        return threshold;
    }

    public void setThreshold(double threshold)
    {
        this.threshold = threshold;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setTimeoutFile(long timeoutFile)
    {
        this.timeoutFile = timeoutFile;
    }

    public long getTimeoutFile()
    {
        return timeoutFile;
    }

    public boolean isStopOnError()
    {
        return stopOnError;
    }

    public void setStopOnError(boolean stopOnError)
    {
        this.stopOnError = stopOnError;
    }

    public EventableConfig[] getEventables()
    {
        return eventables;
    }

    public void setEventables(EventableConfig[] eventables)
    {
        this.eventables = eventables;
    }

    public EventableConfig[] getEventableCandidates()
    {
        return eventableCandidates;
    }

    public void setEventableCandidates(EventableConfig[] eventableCandidates)
    {
        this.eventableCandidates = eventableCandidates;
    }

    public CompareConfig[] getCompares()
    {
        return compares;
    }

    public void setCompares(CompareConfig[] compares)
    {
        this.compares = compares;
    }

    public AccountMatchConfig getMatchingInclude(Account2 account, boolean isUrl, String subPath,
            String moboClass, String title) throws WrappedException
    {
        return AccountMatchConfig.getFirstMatch(includes, account, isUrl, subPath, moboClass, title);
    }

    public AccountMatchConfig[] getIncludes()
    {
        return includes;
    }

    public void setIncludes(AccountMatchConfig[] includes)
    {
        this.includes = includes;
    }

    /**
     * getFirstMatch signals "no match" by throwing WrappedException, so a normal return means some
     * exclude matched. Any other WrappedException from the matcher is also read as "not excluded".
     */
    public boolean isExcluded(boolean isUrl, String subPath, String moboClass, String title)
    {
        try
        {
            RequestMatcherConfig.getFirstMatch(excludes, isUrl, subPath, moboClass, title);
            return true;
        }
        catch (WrappedException e)
        {
            return false;
        }
    }

    public RequestMatcherConfig[] getExcludes()
    {
        return excludes;
    }

    public void setExcludes(RequestMatcherConfig[] excludes)
    {
        this.excludes = excludes;
    }

    public boolean isWaitQuiesced()
    {
        return waitQuiesced;
    }

    public void setWaitQuiesced(boolean waitQuiesced)
    {
        this.waitQuiesced = waitQuiesced;
    }

    public boolean isAttrNameLowerCase()
    {
        return attrNameLowerCase;
    }

    public void setAttrNameLowerCase(boolean attrNameLowerCase)
    {
        this.attrNameLowerCase = attrNameLowerCase;
    }

    @Override
    public void validate()
    {
        // Only eventables and compares are checked here; candidates, includes, excludes and
        // dialogs are not validated.
        if (this.eventables != null)
        {
            for (EventableConfig ev : this.eventables)
            {
                ev.validate();
            }
        }

        if (this.compares != null)
        {
            for (CompareConfig m : this.compares)
            {
                m.validate();
            }
        }
    }

    public boolean isUrlScoped()
    {
        return urlScoped;
    }

    public void setUrlScoped(boolean urlScoped)
    {
        this.urlScoped = urlScoped;
    }

    public boolean isUrlAccountScoped()
    {
        return urlAccountScoped;
    }

    public void setUrlAccountScoped(boolean urlAccountScoped)
    {
        this.urlAccountScoped = urlAccountScoped;
    }

    /**
     * Takes the last path segment, then drops the anchor. "/a/b/file.pdf#p2" becomes "file.pdf". A
     * path ending in '/' keeps the whole subPath. subPath must not be null.
     */
    public boolean isDownload(boolean isUrl, String subPath, String moboClass, String title) {
        final String fileName;
        int end = subPath.lastIndexOf('/');
        if (end >= 0 && end < subPath.length() - 1) {
            fileName = subPath.substring(end + 1);
        }
        else {
            fileName = subPath;
        }

        end = fileName.indexOf('#');
        // An anchor at index 0 (e.g. "#x") is kept whole, because cutting there would leave an
        // empty name.
        final String pathNoAnchor = (end <= 0) ? fileName : fileName.substring(0, end);

        // Custom patterns are checked first; a null downloads array from the setter would throw
        // here.
        for (RequestMatcherConfig m : downloads)
        {
            if (m.isMatch(isUrl, pathNoAnchor, moboClass, title))
            {
                return true;
            }
        }

        for (RequestMatcherConfig m : getDownloadsUrls())
        {
            if (m.isMatch(isUrl, pathNoAnchor, moboClass, title))
            {
                return true;
            }
        }

        return false;
    }    

    public RequestMatcherConfig[] getDownloads()
    {
        return downloads;
    }

    public void setDownloads(RequestMatcherConfig[] downloads)
    {
        this.downloads = downloads;
    }

    public boolean isDetectDownload()
    {
        return detectDownload;
    }

    public void setDetectDownload(boolean detectDownload)
    {
        this.detectDownload = detectDownload;
    }

    public void setDownloadEndsNav(boolean downloadEndsNav) {
        this.downloadEndsNav = downloadEndsNav;
    }

    public boolean isDownloadEndsNav() {
        return downloadEndsNav;
    }

    public void setDownloadWithoutNav(boolean downloadWithoutNav)
    {
        this.downloadWithoutNav = downloadWithoutNav;
    }

    public boolean isDownloadWithoutNav()
    {
        return downloadWithoutNav;
    }

    public boolean isNewWindowEndsNav()
    {
        return newWindowEndsNav;
    }

    public void setNewWindowEndsNav(boolean newWindowEndsNav)
    {
        this.newWindowEndsNav = newWindowEndsNav;
    }

    public int getMaxAsyncConcurrent()
    {
        return maxAsyncConcurrent;
    }

    public void setMaxAsyncConcurrent(int maxAsyncConcurrent)
    {
        this.maxAsyncConcurrent = maxAsyncConcurrent;
    }

    public void setIncrSyncPausable(boolean incrSyncPausable)
    {
        this.incrSyncPausable = incrSyncPausable;
    }

    public boolean isIncrSyncPausable()
    {
        return incrSyncPausable;
    }

    public void setIncrSyncCancellable(boolean incrSyncCancellable)
    {
        this.incrSyncCancellable = incrSyncCancellable;
    }

    public boolean isIncrSyncCancellable()
    {
        return incrSyncCancellable;
    }

    public void setIncrSyncInBackground(boolean incrSyncInBackground)
    {
        this.incrSyncInBackground = incrSyncInBackground;
    }

    public boolean isIncrSyncInBackground()
    {
        return this.incrSyncInBackground;
    }

    public void setIncrSyncProcessExitDelay(int incrSyncProcessExitDelay)
    {
        this.incrSyncProcessExitDelay = incrSyncProcessExitDelay;
    }

    public int getIncrSyncProcessExitDelay()
    {
        return incrSyncProcessExitDelay;
    }

    public void setRemoteSyncPausable(boolean remoteSyncPausable)
    {
        this.remoteSyncPausable = remoteSyncPausable;
    }

    public boolean isRemoteSyncPausable()
    {
        return remoteSyncPausable;
    }

    public void setRemoteSyncCancellable(boolean remoteSyncCancellable)
    {
        this.remoteSyncCancellable = remoteSyncCancellable;
    }

    public boolean isRemoteSyncCancellable()
    {
        return remoteSyncCancellable;
    }

    public void setRemoteSyncInBackground(boolean remoteSyncInBackground)
    {
        this.remoteSyncInBackground = remoteSyncInBackground;
    }

    public boolean isRemoteSyncInBackground()
    {
        return this.remoteSyncInBackground;
    }

    public void setRemoteSyncProcessExitDelay(int remoteSyncProcessExitDelay)
    {
        this.remoteSyncProcessExitDelay = remoteSyncProcessExitDelay;
    }

    public void setIdleCpuThreshold(int idleCpuThreshold)
    {
        this.idleCpuThreshold = idleCpuThreshold;
    }

    public int getIdleCpuThreshold()
    {
        return idleCpuThreshold;
    }

    public void setRequireIdleCpu(boolean requireIdleCpu)
    {
        this.requireIdleCpu = requireIdleCpu;
    }

    public boolean isRequireIdleCpu()
    {
        return requireIdleCpu;
    }

    public int getRemoteSyncProcessExitDelay()
    {
        return remoteSyncProcessExitDelay;
    }

    /**
     * The visible check comes first, so a model that is both visible and active uses the
     * incremental delay. -1 means no forced exit delay.
     */
    public int getSyncProcessExitDelay(BaseModel type)
    {
        if (type.visible && !isIncrSyncInBackground())
        {
            return getIncrSyncProcessExitDelay();
        }
        else if (type.active && !isRemoteSyncInBackground())
        {
            return getRemoteSyncProcessExitDelay();
        }
        else
        {
            return -1;
        }
    }

    public long getProgressTimeout()
    {
        if (progressTimeout == null)
        {
            // Derived from the current timeout whenever no explicit value is set, e.g. 60000 ms *
            // 5 = 300000 ms. The product is computed in int arithmetic before it is widened to
            // long.
            return timeout * DEFAULT_PROGRESSTIMEOUT_MULTIPLIER;
        }
        return progressTimeout;
    }

    public void setProgressTimeout(long progressTimeout)
    {
        this.progressTimeout = progressTimeout;
    }

    public void setFatalErrors(String[] fatalErrors)
    {
        this.fatalErrors = fatalErrors;
    }

    public String[] getFatalErrors()
    {
        return fatalErrors;
    }

    /**
     * A match is either an exact simple class name or a regex matching the whole message. Names
     * are compared by equals, not as regexes, so a pattern like "Timeout.*" matches messages but
     * not class names. A null message skips the message check. A null array throws.
     */
    public boolean isFatalError(Throwable e)
    {
        for (String errorRegex : fatalErrors)
        {
            if (e.getClass().getSimpleName().equals(errorRegex))
            {
                return true;
            }
            else if ((e.getMessage() != null) && (e.getMessage().matches(errorRegex)))
            {
                return true;
            }
        }

        return false;
    }

    public void setResettableErrors(String[] resettableErrors)
    {
        this.resettableErrors = resettableErrors;
    }

    public String[] getResettableErrors()
    {
        return resettableErrors;
    }

    /**
     * Uses the same matching rules as isFatalError, applied to resettableErrors.
     */
    public boolean isResettableError(Throwable e)
    {
        for (String errorRegex : resettableErrors)
        {
            if (e.getClass().getSimpleName().equals(errorRegex))
            {
                return true;
            }
            else if ((e.getMessage() != null) && (e.getMessage().matches(errorRegex)))
            {
                return true;
            }
        }

        return false;
    }

    public void setMaxPendingRetries(int maxPendingRetries)
    {
        this.maxPendingRetries = maxPendingRetries;
    }

    public int getMaxPendingRetries()
    {
        return maxPendingRetries;
    }

    public void setRestoreMode(String restoreMode)
    {
        this.restoreMode = restoreMode;
    }

    /**
     * restoreMode has no default, so the getter throws until setRestoreMode has been called with a
     * non-null value.
     */
    public String getRestoreMode() throws WrappedException
    {
        if (restoreMode == null)
        {
            throw new WrappedException("No restore mode set");
        }
        return restoreMode;
    }

    public void setSkipNavReloadOnLast(boolean skipNavReloadOnLast)
    {
        this.skipNavReloadOnLast = skipNavReloadOnLast;
    }

    public boolean isSkipNavReloadOnLast()
    {
        return skipNavReloadOnLast;
    }

    public void setDialogs(DialogConfig[] dialogs)
    {
        this.dialogs = dialogs;
    }

    public DialogConfig[] getDialogs()
    {
        return dialogs;
    }

    public void setReloadOnEventableError(boolean reloadOnEventableError)
    {
        this.reloadOnEventableError = reloadOnEventableError;
    }

    public boolean isReloadOnEventableError()
    {
        return reloadOnEventableError;
    }

    public void setRestartOnEventableError(boolean restartOnEventableError)
    {
        this.restartOnEventableError = restartOnEventableError;
    }

    public boolean isRestartOnEventableError()
    {
        return restartOnEventableError;
    }

    public void setCurrentElementAttr(String currentElementAttr)
    {
        this.currentElementAttr = currentElementAttr;
    }

    public String getCurrentElementAttr()
    {
        return currentElementAttr;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isAutoHttpDecode()
    {
        return autoHttpDecode;
    }

    public void setAutoHttpDecode(boolean autoHttpDecode)
    {
        this.autoHttpDecode = autoHttpDecode;
    }

    public boolean isRestoreToBrowserUrl()
    {
        return restoreToBrowserUrl;
    }

    public void setRestoreToBrowserUrl(boolean directNav)
    {
        this.restoreToBrowserUrl = directNav;
    }

    /**
     * This is an inner, non-static class, so each instance needs an enclosing CrawlConfig.
     */
    public class DialogConfig extends SubPathConfigAbstract
    {        
        private static final long serialVersionUID = -3076908109981834340L;

        // regex to test against the current dialog text
        private String text;
        private Pattern textPattern;

        private String action;

        public DialogConfig(String text, String action)
        {
            // setText compiles the pattern, which keeps text and textPattern consistent. A null or
            // invalid regex throws from the constructor.
            this.setText(text);
            this.action = action;
        }

        public void setAction(String action)
        {
            this.action = action;
        }

        public String getAction()
        {
            return this.action;
        }

        public void setText(String text)
        {
            this.text = text;
            // DOTALL lets "." span line breaks, so one pattern can match dialog text over several
            // lines.
            this.textPattern = Pattern.compile(text, Pattern.DOTALL);
        }

        public String getText()
        {
            return this.text;
        }

        public Pattern getTextPattern()
        {
            return this.textPattern;
        }
    }
}
