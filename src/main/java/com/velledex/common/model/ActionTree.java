/*
 * Groups two serializable holders. ActionNode is a named node with raw data bytes, a source, a
 * depth and leaf actions, and it also carries TimingBase timestamps. ActionEntry holds names, a
 * URL and a title. Each toString builds compact debugging text.
 */
package com.velledex.common.model;

import com.velledex.common.config.EventableConfig;

import java.io.Serializable;
import java.util.Arrays;

public class ActionTree
{
	public static final class ActionNode extends TimingBase
		implements Serializable
	{
		public String name;
		public String source;
		public byte[] data;

		private int depth;
		private EventableConfig[] eventables;
		public ActionEntry[] actions;

		public ActionNode() {}
		private ActionNode(String a_name, byte[] a_data, String a_source)
		{
			name = a_name;
			data = a_data;
			source = a_source;
		}
		public ActionNode(String a_name, byte[] a_data, String a_source, ActionEntry[] leaf_actions)
		{
			this(a_name, a_data, a_source);
			depth = 0;
			setActions(leaf_actions);
		}
		public final void setActions(ActionEntry[] a_actions)
		{
			// Actions may be set only on a depth-0 node with no eventables, or cleared with null;
			// the assert runs only when assertions are enabled.
			assert depth == 0 && eventables == null || a_actions == null;
			actions = a_actions;
		}
		@Override
		public final String toString()
		{
			// Name "root" at depth 0 with no actions gives "root"; at depth 2 it gives
			// "root;depth=2".
			return name + (depth == 0 ? "" : ";depth=" + depth)
				+ (actions == null ? "" : ";actions=" + Arrays.toString(actions))
			;
		}
	}

	public static final class ActionEntry
		implements Serializable
	{
		public String [] names;
		public String url, title;
		@Override
		public final String toString()
		{
			// Names {"open"} with an empty url and title "Home" give "open@Home"; with no names
			// the text starts with "None".
			return (names != null && names.length > 0 ? names[0] : "None") + "@" + (url != null && url.length() != 0 ? url : title);
		}
	}
}
