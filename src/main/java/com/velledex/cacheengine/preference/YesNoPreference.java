/*
 * Dialog preference storing a boolean for how the dialog closed: OK stores true and any other
 * close stores false. The change listener is told the result first, but its answer is ignored. An
 * XML default is read as a boolean, and false is used when none is given.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class YesNoPreference extends DialogPreference
{
	public YesNoPreference(final Context context, final AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
	}

	public YesNoPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public YesNoPreference(final Context context)
	{
		this(context, null);
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult)
	{
	    super.onDialogClosed(positiveResult);
	    callChangeListener(Boolean.valueOf(positiveResult));

		persistBoolean(false);
		// Whatever the listener returned, positiveResult is the value left in storage.
		persistBoolean(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
	    return a.getBoolean(index, false);
	}
}
