package com.velledex.common.config;

import java.util.regex.Pattern;

/**
 * Configuration for search mode filters.
 * 
 */
public class SearchConfig implements MoboConfigBase {

	private static final long serialVersionUID = 7265007065615698343L;

	private String[] filterIncludes, filterExcludes;

	private Pattern[] filterIncludePatterns, filterExcludePatterns;

	public void setFilterIncludes(String[] filterIncludes) {
		this.filterIncludes = filterIncludes;
	}

	public String[] getFilterIncludes() {
		return this.filterIncludes;
	}

	public void setFilterExcludes(String[] filterExcludes) {
		this.filterExcludes = filterExcludes;
	}

	public String[] getFilterExcludes() {
		return this.filterExcludes;
	}

	/**
	 * Determine whether or not an item has been matched by the filter
	 * configuration.
	 * 
	 * @param item
	 *            The item to pass through the filter. .
	 * @param caseInsensitive
	 *            boolean indicating that text matching will be done in a
	 *            case-insensitive manner.
	 * @return true if the item is included in the filter, false otherwise.
	 */
	public boolean isItemIncluded(String item, boolean caseInsensitive) {
		// if it is excluded then we are done...
		Pattern[] excludePatterns = this.getFilterExcludePatterns(caseInsensitive);
		// Exclusion is checked first, so an item matching both lists is excluded.
		if (excludePatterns != null) {
			for (Pattern current : excludePatterns) {
				if (current.matcher(item).matches()) {
					return false;
				}
			}
		}

		// if there is an inclusion list.. if it is not in the list, it is not
		// included
		Pattern[] includePatterns = this.getFilterIncludePatterns(caseInsensitive);
		// A null include list includes everything not excluded, but an empty include array
		// excludes everything.
		if (includePatterns != null) {
			for (Pattern current : includePatterns) {
				if (current.matcher(item).matches()) {
					return true;
				}
			}
			return false;
		}

		return true;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// technically there is nothing to validate..
	}

	// compiles the patterns as needed...
	private Pattern[] getFilterIncludePatterns(boolean isCaseInsensitive) {
		// Compiled once with the case flag of the first call; later flags and setFilterIncludes do
		// not recompile the patterns.
		if (this.filterIncludePatterns == null && this.filterIncludes != null) {
			this.filterIncludePatterns = new Pattern[this.filterIncludes.length];

			for (int i = 0; i < this.filterIncludes.length; ++i) {
				if (isCaseInsensitive) {
					this.filterIncludePatterns[i] = Pattern.compile(this.filterIncludes[i], Pattern.CASE_INSENSITIVE);
				} else {
					this.filterIncludePatterns[i] = Pattern.compile(this.filterIncludes[i]);
				}
			}
		}

		return this.filterIncludePatterns;
	}

	// compiles the patterns as needed...
	private Pattern[] getFilterExcludePatterns(boolean isCaseInsensitive) {
		// Same caching as the include patterns: the first call's case flag sticks, and later
		// setFilterExcludes calls are ignored once compiled.
		if (this.filterExcludePatterns == null && this.filterExcludes != null) {
			this.filterExcludePatterns = new Pattern[this.filterExcludes.length];

			for (int i = 0; i < this.filterExcludes.length; ++i) {
				if (isCaseInsensitive) {
					this.filterExcludePatterns[i] = Pattern.compile(this.filterExcludes[i], Pattern.CASE_INSENSITIVE);
				} else {
					this.filterExcludePatterns[i] = Pattern.compile(this.filterExcludes[i]);
				}
			}
		}

		return this.filterExcludePatterns;
	}

}
