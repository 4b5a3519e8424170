/*
 * Holds one rule for picking page elements and the events to fire on them: a selector or an XPath
 * (exactly one), event names, an optional text regex, comparison keys, a weight, a timeout and
 * boolean switches for waiting, restoring and reloading. Values come from the constructor, where
 * null arguments keep the field defaults, or from setters. After that, validate() has to run,
 * because it checks the fields and builds the derived textMatcher and compareParsed.
 * getEventablesHelper filters an array of rules down to those whose inherited isMatch accepts a
 * URL. The nested CompareTypes enum maps comparison names written by users to prefixed internal
 * keys.
 */
package com.velledex.common.config;

import com.velledex.q.error.WrappedException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class EventableConfig extends SubPathConfigAbstract {
	private static final long serialVersionUID = 7519599388811788329L;

	/**
	 * Holds the internal key of each default CompareTypes constant, followed by the attribute
	 * names class, id and onclick. The field is public and not final, so other code can change it.
	 */
	public static List<String> DEFAULT_COMPARES;

	/**
	 * Boxed so that null can mean "never set"; getIsNav throws while it is null.
	 */
	private Boolean isNav;

	private String[] events = new String[0];
	private String excludeSubselector;
	private String textMatch = null;
	private String[] compare = null;
	private String frame;

	private int weight = 1;
	/**
	 * Integer.MIN_VALUE marks the timeout as unset, and getTimeout throws for it.
	 */
	private int timeout = Integer.MIN_VALUE;

	private boolean waitQuiesced = false;
	private boolean waitBrowserReady = true;
	private boolean infoUnique = true;
	private boolean fireOnRestore = true;
	private boolean ignoreAfterFire = false;
	private boolean async = false;
	private boolean ignoreBeforeNav = false;
	private boolean isRestartOnError = false;
	private boolean isCompareByAttrs = true;
	private boolean restoreToBrowserUrl = false;
	private boolean forceReloadAfterFire = false;
	private boolean domChanged = false;

	private String selector;
	private String xpath;
	private String name;
	private Integer depthCount;
	private String restoreMode;

	/**
	 * Transient, so it is null after deserialization; getXpathParsed compiles it again on demand.
	 */
	private transient XPathExpression xpathParsed;
	/**
	 * Both derived fields are filled only by validate(), so they stay null until it runs.
	 */
	private transient Pattern textMatcher;
	private transient List<String> compareParsed = null;

	static {
		// Reading the enum's list here runs its static setup, which yields _Mobo_info,
		// _Mobo_browserurl, _Mobo_xpath, _Mobo_tag and _Mobo_frame (DOCURL is not a default). The
		// list is copied, so adding the three attribute names leaves the enum's own list
		// unchanged.
		DEFAULT_COMPARES = new LinkedList<String>(CompareTypes.DEFAULT_COMPARES);
		DEFAULT_COMPARES.addAll(Arrays.asList(new String[] { "class", "id", "onclick" }));
	}

	/**
	 * The constructor flag decides whether a constant goes into the default compare list.
	 */
	public enum CompareTypes {
		INFO(true), BROWSERURL(true), DOCURL(false), XPATH(true), TAG(true), FRAME(true);

		private static final String INTERNAL_PREFIX = "_Mobo_";
		private static final List<String> DEFAULT_COMPARES = new LinkedList<String>();

		static {
			for (CompareTypes cc : CompareTypes.values()) {
				if (cc.isDefault)
					DEFAULT_COMPARES.add(cc.toString());
			}
		}

		/**
		 * For example, XPATH becomes "_Mobo_xpath". toString returns this prefixed form, so it is
		 * what parsed lists hold.
		 */
		private final String name = INTERNAL_PREFIX + this.name().toLowerCase();
		private final boolean isDefault;

		private CompareTypes(boolean isDefault) {
			this.isDefault = isDefault;
		}

		public final String toString() {
			return name;
		}

		/**
		 * Only the bare name matches, in any letter case. "XPath" has length 5, which equals 11 −
		 * 6, and it matches from offset 6. The prefixed "_Mobo_xpath" fails the length check.
		 */
		public final boolean isMatch(String s) {
			return s.length() == name.length() - INTERNAL_PREFIX.length()
					&& name.regionMatches(true, INTERNAL_PREFIX.length(), s, 0, s.length());
		}

		/**
		 * Scans every constant in turn and throws WrappedException when none matches; parse and
		 * isValid use that exception to decide the outcome.
		 */
		public static CompareTypes lookup(String s) throws WrappedException {
			String lower = s.toLowerCase();
			for (CompareTypes type : CompareTypes.values())
				if (type.isMatch(lower))
					return type;

			throw new WrappedException("No match");
		}

		/**
		 * Known names become internal keys and any other string is kept as written; order and
		 * duplicates are preserved. For example, {"Info","href"} becomes ["_Mobo_info","href"].
		 */
		public static List<String> parse(String[] input) {
			List<String> result = new LinkedList<String>();
			for (String s : input) {
				try {
					result.add(lookup(s).toString());
				} catch (WrappedException e) {
					result.add(s);
				}
			}
			return result;
		}

		public static boolean isValid(String s) {
			try {
				lookup(s);
				return true;
			} catch (WrappedException e) {
				return false;
			}
		}
	}

	/**
	 * Leaves every default in place and does not call validate(); the caller must call it.
	 */
	public EventableConfig() {
	}

	public EventableConfig(String subPath, String selector, String[] events, String textMatch, String[] compare,
			Integer depthCount, Integer timeout, Integer weight, Boolean async, Boolean waitQuiesced,
			Boolean waitBrowserReady, Boolean fireOnRestore, Boolean infoUnique, Boolean ignoreAfterFire) {
		// A null subPath falls back to the pattern ".*".
		if (subPath == null) {
			this.setSubPath(".*");
		} else
			this.setSubPath(subPath);

		// Each null argument keeps its field default: an empty events array, weight 1, an unset
		// timeout, and true for waitBrowserReady, fireOnRestore and infoUnique.
		if (selector != null)
			this.selector = selector;
		if (events != null)
			this.events = events;
		if (textMatch != null)
			this.textMatch = textMatch;
		if (compare != null)
			this.compare = compare;
		if (depthCount != null)
			this.depthCount = depthCount;
		if (timeout != null)
			this.timeout = timeout;
		if (weight != null)
			this.weight = weight;

		if (async != null)
			this.async = async;
		if (waitBrowserReady != null)
			this.waitBrowserReady = waitBrowserReady;
		if (waitQuiesced != null)
			this.waitQuiesced = waitQuiesced;
		if (fireOnRestore != null)
			this.fireOnRestore = fireOnRestore;
		if (infoUnique != null)
			this.infoUnique = infoUnique;
		if (ignoreAfterFire != null)
			this.ignoreAfterFire = ignoreAfterFire;

		// Runs last so the checks see the final values; an IllegalArgumentException here aborts
		// construction.
		this.validate();
	}

	public static List<EventableConfig> getEventablesHelper(EventableConfig[] configs, String url,
			boolean isNavKnown) {
		// A null array gives Collections.emptyList(), which cannot be modified. Otherwise the
		// result is a new LinkedList that keeps the input order.
		if (configs == null)
			return Collections.emptyList();

		List<EventableConfig> eventables = new LinkedList<EventableConfig>();
		for (EventableConfig config : configs) {
			if (config.isMatch(url, isNavKnown))
				eventables.add(config);
		}

		return eventables;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * toString reads the field directly, so it does not hit this exception.
	 */
	public String getName() throws WrappedException {
		if (name == null)
			throw new WrappedException("No name is specified");

		return name;
	}

	public String[] getEvents() {
		return events;
	}

	public void setEvents(String[] events) {
		this.events = events;
	}

	/**
	 * Prefers the selector, then the XPath, and returns an empty string when neither is set. The
	 * getters' exceptions serve only as "unset" signals and are dropped.
	 */
	public String getSearcher() {
		try {
			return getSelector();
		} catch (WrappedException e) {
		}

		try {
			return getXpath();
		} catch (WrappedException e) {
		}

		return "";
	}

	public String getSelector() throws WrappedException {
		if (this.selector == null)
			throw new WrappedException("Selector not set");

		return this.selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getXpath() throws WrappedException {
		if (xpath == null)
			throw new WrappedException("Xpath not set");

		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	/**
	 * Synchronized, so a lazily compiled expression is built and published under one lock. A bad
	 * XPath raises XPathExpressionException, and a missing one raises WrappedException.
	 */
	public synchronized XPathExpression getXpathParsed() throws XPathExpressionException, WrappedException {
		// may cause null XPathExpression here since it is not serializable
		if (xpathParsed == null && xpath != null)
			xpathParsed = XPathFactory.newInstance().newXPath().compile(xpath);

		if (xpathParsed == null)
			throw new WrappedException("No xpath set");
		return xpathParsed;
	}

	public String getExcludeSubselector() {
		return excludeSubselector;
	}

	public void setExcludeSubselector(String excludeSubselector) {
		this.excludeSubselector = excludeSubselector;
	}

	/**
	 * Applies the same non-negative rule that validate() enforces.
	 */
	public void setWeight(int weight) {
		if (weight < 0)
			throw new IllegalArgumentException("Weight cannot be negative");

		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public void setWaitQuiesced(boolean waitQuiesced) {
		this.waitQuiesced = waitQuiesced;
	}

	public boolean waitQuiesced() {
		return waitQuiesced;
	}

	public void setWaitBrowserReady(boolean waitBrowserReady) {
		this.waitBrowserReady = waitBrowserReady;
	}

	public boolean isWaitBrowserReady() {
		return waitBrowserReady;
	}

	public void setInfoUnique(boolean infoUnique) {
		this.infoUnique = infoUnique;
	}

	public boolean isInfoUnique() {
		return infoUnique;
	}

	/**
	 * Once set, the value cannot return to unset; getDepthCount throws only while it has never
	 * been set.
	 */
	public void setDepthCount(int depth) {
		this.depthCount = depth;
	}

	public int getDepthCount() throws WrappedException {
		if (depthCount == null)
			throw new WrappedException("Depth count unset");

		return depthCount;
	}

	public void setFireOnRestore(boolean fireOnRestore) {
		this.fireOnRestore = fireOnRestore;
	}

	public boolean isFireOnRestore() {
		return fireOnRestore;
	}

	public void setIgnoreAfterFire(boolean ignoreAfterFire) {
		this.ignoreAfterFire = ignoreAfterFire;
	}

	public boolean isIgnoreAfterFire() {
		return ignoreAfterFire;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public boolean isAsync() {
		return async;
	}

	public void setTextMatch(String textMatch) {
		this.textMatch = textMatch;
	}

	public String getTextMatch() {
		return textMatch;
	}

	/**
	 * Returns null until validate() runs with textMatch set; setTextMatch alone does not change
	 * this value.
	 */
	public Pattern getTextMatcher() {
		return textMatcher;
	}

	public void setFrame(String frame) {
		this.frame = frame;
	}

	public String getFrame() {
		return frame;
	}

	public void setCompare(String[] compare) {
		this.compare = compare;
	}

	public String[] getCompare() {
		return compare;
	}

	/**
	 * Returns null until validate() runs with compare set; setCompare alone does not change this
	 * value.
	 */
	public synchronized List<String> getCompareParsed() {
		return compareParsed;
	}

	/**
	 * Accepts any value. Storing Integer.MIN_VALUE makes getTimeout treat the timeout as unset
	 * again.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() throws WrappedException {
		if (timeout == Integer.MIN_VALUE)
			throw new WrappedException();

		return timeout;
	}

	public void setIsNav(boolean isNav) {
		this.isNav = isNav;
	}

	public boolean getIsNav() throws WrappedException {
		if (isNav == null)
			throw new WrappedException();

		return isNav;
	}

	public void setIgnoreBeforeNav(boolean ignoreBeforeNav) {
		this.ignoreBeforeNav = ignoreBeforeNav;
	}

	public boolean isIgnoreBeforeNav() {
		return ignoreBeforeNav;
	}

	public void setRestoreMode(String restoreMode) {
		this.restoreMode = restoreMode;
	}

	public String getRestoreMode() throws WrappedException {
		if (restoreMode == null)
			throw new WrappedException("Restore mode not set");

		return restoreMode;
	}

	public void setRestartOnError(boolean isRestartOnError) {
		this.isRestartOnError = isRestartOnError;
	}

	public boolean isRestartOnError() {
		return isRestartOnError;
	}

	public void setCompareByAttrs(boolean isCompareByAttrs) {
		this.isCompareByAttrs = isCompareByAttrs;
	}

	public boolean isCompareByAttrs() {
		return isCompareByAttrs;
	}

	/**
	 * Checks the superclass first and then requires exactly one of selector or XPath, so setting
	 * both "#a" and "//a" throws. The text regex is compiled here, so an invalid pattern fails at
	 * configuration time rather than during matching. Compare names are converted through
	 * CompareTypes.parse.
	 */
	public void validate() {
		super.validate();

		if (selector == null) {
			if (xpath == null)
				throw new IllegalArgumentException("Selector/Xpath not set");
		} else if (xpath != null)
			throw new IllegalArgumentException("Both selector and Xpath not set");

		if (events == null)
			throw new IllegalArgumentException("Event(s) not set");

		if (weight < 0)
			throw new IllegalArgumentException("Weight cannot be negative");

		if (textMatch != null) {
			try {
				textMatcher = Pattern.compile(textMatch);
			} catch (PatternSyntaxException e) {
				throw new IllegalArgumentException("Invalid regex for textMatch", e);
			}
		}

		if (compare != null)
			compareParsed = CompareTypes.parse(compare);
	}

	/**
	 * Reads only the default fields; textMatcher and compareParsed stay null until validate() runs
	 * again.
	 */
	private void readObject(ObjectInputStream aStream) throws IOException, ClassNotFoundException {
		aStream.defaultReadObject();
	}

	public boolean isRestoreToBrowserUrl() {
		return restoreToBrowserUrl;
	}

	public void setRestoreToBrowserUrl(boolean restoreToBrowserUrl) {
		this.restoreToBrowserUrl = restoreToBrowserUrl;
	}

	public boolean isForceReloadAfterFire() {
		return forceReloadAfterFire;
	}

	public void setForceReloadAfterFire(boolean forceReloadAfterFire) {
		this.forceReloadAfterFire = forceReloadAfterFire;
	}

	public boolean isDomChanged() {
		return domChanged;
	}

	public void setDomChanged(boolean domChanged) {
		this.domChanged = domChanged;
	}

	/**
	 * Gives the optional name, then the searcher, then the events; for example name "login",
	 * selector "#go" and events {"click"} give "login(#go)[click]".
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		if (name != null)
			b.append(name);
		b.append('(').append(getSearcher()).append(')').append(Arrays.toString(events));
		return b.toString();
	}
}
