/*
 * Turns configured variable definitions and sequence templates into concrete action nodes for one
 * HTTP request. parseSequences first uses extractStringVariableValues to pull a string value for
 * each variable from the request. It then uses replaceVars to fill %%name%% placeholders in each
 * sequence's start URL and in every action's title and URL. A sequence or action whose
 * placeholders cannot all be filled is dropped with a message, but a stray delimiter left in a
 * start URL aborts the whole call with a ParseException.
 */
package com.velledex.common.config;

import com.velledex.common.cache2.BodyBuffer;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.common.model.ActionTree.ActionEntry;
import com.velledex.common.model.ActionTree.ActionNode;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;
import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableParserConfig implements MoboConfigBase {
	private static final long serialVersionUID = 6271807399273149521L;
	private static final String DELIM = "%%";

	private ParsedRequestValue[] vars;
	private ActionNode[] sequences;
	/**
	 * Defaults to true; this class only stores and returns it.
	 */
	private boolean broadcastSync = true;

	public VariableParserConfig() {
	}	

	public ParsedRequestValue[] getVars() {
		return vars;
	}
	public void setVars(ParsedRequestValue[] vars) {
		// Cloning means later changes to the caller's array don't alter the stored definitions,
		// but getVars still hands out the internal copy itself.
		this.vars = vars.clone();
	}
	
	public List<ActionNode> parseSequences(String method, String host, String reqpath, byte[] body, int flags) throws ParseException {
		return parseSequences(host, new HttpRequest(method, host, reqpath, body), flags);
	}
	
	public List<ActionNode> parseSequences(String host, HttpRequest request, int flags) throws ParseException {
		// With either part missing there is nothing to expand, so an empty list is returned rather
		// than null.
		if (vars == null || sequences == null) {
			return new ArrayList<>(0);
		}
		List<ActionNode> nodes = new ArrayList<>(vars.length);
		Map<String, String> varsMap  = extractStringVariableValues(Arrays.asList(vars), host, request, flags);
		// If no variable yields a string value, no sequence is built at all, not even one without
		// placeholders.
		if (varsMap.size() > 0) {
			for (ActionNode node : sequences) {
				String startUrl = StringUtils.defaultString(node.name).trim();
				if (StringUtils.isEmpty(startUrl)) {
					System.err.println("A sequence was specified with no startUrl.");
				} else {
					try {
						startUrl = replaceVars(startUrl, varsMap);
					} catch (WrappedException e) {
						System.err.println("startUrl variable template not completely substituted: " + startUrl);
						continue;
					}
					
					// replaceVars reports a leftover only when it has a delimiter on both sides. A
					// single unmatched delimiter, as in "/a%%b", passes through it and is caught
					// here, raising a ParseException at offset 2 that ends the whole parse.
					int delimPos = startUrl.indexOf(DELIM);
					if (delimPos != -1) {
						throw new ParseException(startUrl, delimPos);
					}
					
					ActionEntry[] actions = node.actions;
					if (actions == null) {
						actions = new ActionEntry[0];
					}
					List<ActionEntry> sequenceCrawlActions = new ArrayList<ActionEntry>(actions.length);
					
					for (ActionEntry action : actions) {
						try {
							ActionEntry e = new ActionEntry();
							e.title = replaceVars(action.title, varsMap);
							e.url = replaceVars(action.url, varsMap);
							// names is shared with the template entry, not copied.
							e.names = action.names;
							sequenceCrawlActions.add(e);
						} catch (WrappedException e) {
							// Only the failed action is left out; the rest of its sequence is
							// kept.
							System.err.println("Crawl action template not completely substituted: " + e.getMessage());
						}
					}
					
					// The node is built with the template's actions and then given the substituted
					// list through setActions; data and source pass through unchanged.
					ActionNode n = new ActionNode(startUrl, node.data, node.source, node.actions);
					n.setActions(sequenceCrawlActions.toArray(new ActionEntry[0]));
					nodes.add(n);
				}
			}
		} else {
			System.err.println("No variable definitions extractable from request.");
			return new ArrayList<>(0);
		}
		return nodes;
	}

	public ActionNode[] getSequences() {
		return sequences;
	}

	public void setSequences(ActionNode[] sequences) {
		this.sequences = sequences;
	}
	
	/**
	 * @param broadcastSync set the broadcastSync flag
	 */
	public void setBroadcastSync(final boolean broadcastSync) {
		this.broadcastSync = broadcastSync;
	}

	/**
	 * get the value of the broadcastSync flag
	 */
	public boolean isBroadcastSync() {
		return broadcastSync;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Check the var request portions for substitution
		if (vars != null) {
			// Only the variable definitions are checked here; sequences are not validated.
			for (ParsedRequestValue var : vars) {
				var.validate();
			}
		}
	}
	/**
	 * Extract values for all variable definitions in the request.
	 * Only string values are kept; body buffers are released.
	 */
	public static Map<String,String> extractStringVariableValues(final Iterable<ParsedRequestValue> vars, final String host, final HttpRequest request, final int flags) {
		Map<String, String> parsed = new HashMap<String, String>();
		
		for (ParsedRequestValue var : vars) {
			// extract whatever is requested from the request
			String name = var.getName();
			try {
				Object extractedValue = var.parse(host, request, flags);
				// Only String results are kept. A BodyBuffer result is released so its buffer is
				// not held, and any other type is dropped. When two definitions share a name, the
				// later value replaces the earlier one.
				if (extractedValue instanceof String) {
					parsed.put(name, (String) extractedValue);
				} else if (extractedValue instanceof BodyBuffer) {
					((BodyBuffer) extractedValue).release();
				}
			} catch (WrappedException e) {
				// values that cannot be extracted are skipped
			}
		}
		
		// The map is a read-only view, so a put on it throws UnsupportedOperationException.
		return Collections.unmodifiableMap(parsed);
	}

	/**
	 * Replace all occurrences of variable definitions in host with provided values.
	 * 
	 * @throws WrappedException reported if all variable definitions could not be substituted
	 */
	public static String replaceVars(final String host, final Map<String, String> varsMap) throws WrappedException {
		String localHost = StringUtils.defaultString(host);
		for (Entry<String, String> entry : varsMap.entrySet()) {
			String varName = entry.getKey();
			String varActualValue = StringUtils.defaultString(entry.getValue());
			// Example: with {id=42}, "/item/%%id%%?x=%%id%%" becomes "/item/42?x=42". A null value
			// is substituted as an empty string, and a null template is treated as empty.
			localHost = localHost.replace(DELIM + varName + DELIM, varActualValue);
		}
		// Any text left between two delimiters counts as an unassigned variable. "/a/%%x%%"
		// reports "x", and with "/a/%%x%%/%%y%%" the greedy leading ".*" makes the report "y", the
		// last pair.
		Matcher matcher = Pattern.compile(".*" + DELIM + "(.*)" + DELIM + ".*").matcher(localHost);
		if (matcher.matches()) {
			throw new WrappedException("Defined variable not assigned a value: " + matcher.group(1));
		}
		return localHost;
	}
}
