/*
 * Holds one bitrate-throttling rule: a kbps cap, an optional uid, regex domain lists and
 * content-type lists. The constructor compiles the domain strings into Patterns and wraps the
 * content-type arrays, turning each null array into an empty list so the lookups never see a null
 * list. matchesExcludedDomain tests a domain against the excluded patterns, and the static
 * containsIgnoreCase is a membership test meant for the content-type lists.
 */
package com.velledex.cache4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

@SuppressWarnings("WeakerAccess")
public class EffectiveBitrateConfig {
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(
            EffectiveBitrateConfig.class.getName());
    public final Integer uid;

    public final List<Pattern> throttledDomains;
    public final List<String> throttledContentTypes;
    public final List<String> excludedContentTypes;
    private final List<Pattern> excludedDomains;

    private final String configName;
    public final int maxKbps;

    public EffectiveBitrateConfig(String configName,
                                  int maxKbps, Integer uid, String[] throttledDomains,
                                  String[] throttledContentTypes, String[] excludedContentTypes,
                                  String[] excludedDomains) {
        this.configName = configName;
        this.maxKbps = maxKbps;
        this.uid = uid;

        // Each list may end up shorter than its input, because invalid regexes are dropped rather
        // than failing construction.
        this.excludedDomains = compilePatterns(excludedDomains);
        this.throttledDomains = compilePatterns(throttledDomains);

        // Arrays.asList gives a fixed-size list view over the caller's array, so add or remove on
        // these lists throws UnsupportedOperationException.
        this.throttledContentTypes =
                (throttledContentTypes == null)
                        ? Collections.<String>emptyList()
                        : Arrays.asList(throttledContentTypes);
        this.excludedContentTypes =
                (excludedContentTypes == null)
                        ? Collections.<String>emptyList()
                        : Arrays.asList(excludedContentTypes);
    }

    /**
     * A null array gives an empty list. Each entry that fails to compile is logged and skipped, so
     * {"a.*", "("} yields a list holding only the compiled "a.*".
     */
    private static List<Pattern> compilePatterns(String[] patterns) {
        if (patterns != null) {
            List<Pattern> compiled = new ArrayList<Pattern>(patterns.length);
            for (String pattern : patterns) {
                try {
                    compiled.add(Pattern.compile(pattern));
                } catch (PatternSyntaxException e) {
                    log.warn("Ignoring bad pattern " + pattern);
                }
            }
            return compiled;
        }
        return Collections.<Pattern>emptyList();
    }

    public final boolean matchesExcludedDomain(String domain) {
        // A null domain or an empty list is never a match.
        if (domain == null || excludedDomains.isEmpty()) return false;
        for (int i = 0, end = excludedDomains.size(); i < end; ++i) {
            Pattern pattern = excludedDomains.get(i);
            if (pattern.matcher(domain).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses exact equality that ignores case, not a prefix or substring test: "Text/HTML" matches
     * "text/html", but "text/html; charset=utf-8" does not. A null candidate or an empty list
     * returns false.
     */
    public static boolean containsIgnoreCase(String candidate, List<String> applicable) {
        if (candidate == null || applicable.isEmpty()) return false;
        for (int i = 0, end = applicable.size(); i < end; ++i) {
            if (applicable.get(i).equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "EffectiveBitrateConfig{" +
                "configName='" + configName + '\'' +
                ", maxKbps=" + maxKbps +
                ", uid=" + uid +
                ", throttledDomains=" + throttledDomains +
                ", throttledContentTypes=" + throttledContentTypes +
                ", excludedDomains=" + excludedDomains +
                ", excludedContentTypes=" + excludedContentTypes +
                '}';
    }
}
