/*
 * Holds a string-transformation pipeline of pre-transcoding replacements, a list of named
 * transcodings and post-transcoding replacements, which transcode applies in that order. Each
 * stage passes the string through its entries one after another, so every entry sees the previous
 * entry's output. validate checks the same pieces before use: it runs every transcoding once on a
 * sample string and asks each replacement to validate itself. The setters store the arrays and the
 * getters return them by reference, so changing an array changes later transcode calls.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;

public class StringTranscoderConfig implements MoboConfigBase, StringTranscoderAPI {
	private static final long serialVersionUID = -1260258717734491546L;
	private String[] transcodings;
	private ReplacementValuesConfig[] preTranscodingReplacements;
	private ReplacementValuesConfig[] postTranscodingReplacements;

	public StringTranscoderConfig() {
	}

	/**
	 * First: apply all pre-transcoding replacements
	 * Second: transcode
	 * Last: apply all post-transcoding replacements
	 */
	@Override
	public String transcode(String s) {
		// A null array skips only that stage, and the string moves on to the next stage unchanged.
		if (preTranscodingReplacements != null) {
			for (ReplacementValuesConfig replacement : preTranscodingReplacements) {
				s = replacement.applyReplacement(s);
			}
		}
		
		// Transcodings run in array order, so with [A, B] the result is B applied to A's output;
		// reordering the array can change the result.
		if (transcodings != null) {
			for (String transcoding : transcodings) {
				s = StringTranscoder.transcode(s, transcoding);
			}
		}
		
		if (postTranscodingReplacements != null) {
			for (ReplacementValuesConfig replacement : postTranscodingReplacements) {
				s = replacement.applyReplacement(s);
			}
		}
		return s;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// see if we can instantiate the transcoders
		if (transcodings != null) {
			for (String transcoding : transcodings) {
				// The output is thrown away. The call is made so that an unusable transcoding
				// fails here, and whatever StringTranscoder throws propagates out of validate.
				StringTranscoder.transcode("test", transcoding);
			}
		}
		
		// check the replacement strings
		if (preTranscodingReplacements != null) {
			for (ReplacementValuesConfig replacement : preTranscodingReplacements) {
				replacement.validate();
			}
		}
		
		if (postTranscodingReplacements != null) {
			for (ReplacementValuesConfig replacement : postTranscodingReplacements) {
				replacement.validate();
			}
		}
	}

	public String[] getTranscodings() {
		return transcodings;
	}

	public void setTranscodings(String[] transcodings) {
		this.transcodings = transcodings;
	}

	public ReplacementValuesConfig[] getPreTranscodingReplacements() {
		return preTranscodingReplacements;
	}

	public void setPreTranscodingReplacements(ReplacementValuesConfig[] preTranscodingReplacements) {
		this.preTranscodingReplacements = preTranscodingReplacements;
	}

	public ReplacementValuesConfig[] getPostTranscodingReplacements() {
		return postTranscodingReplacements;
	}

	public void setPostTranscodingReplacements(ReplacementValuesConfig[] postTranscodingReplacements) {
		this.postTranscodingReplacements = postTranscodingReplacements;
	}

}
