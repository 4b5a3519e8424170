/*
 * Builds one row per TrafficStats2 entry for a top-savers list, showing an app icon, a colored
 * marker, a name and a byte count. The constructor stores the list, colors and flags, and getView
 * reads the entry at the requested position on each call. Icon and label are resolved through the
 * package manager, using appVersion as a package name. The first five rows take their marker color
 * from the colors array, and later rows are gray.
 */
package com.velledex.cacheengine.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.ui.StrokedRectDrawable;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TrafficStats2;
import com.velledex.resources.AppResources.Id;
import com.velledex.resources.AppResources.Layout;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public final class TopSaversAdapter extends BaseAdapter {
	private final Context context;
	private final List<TrafficStats2> accounts;
	private final int colors[];
	private final PackageManager packageManager;
	private final Preferences settings;
	/**
	 * When true, the byte figure uses totalBytes() instead of downloadedBytes.
	 */
	private final boolean useFullBytes;

	public TopSaversAdapter(Context context, Preferences settings, 
			final List<TrafficStats2> items,
			final int[] colors, 
			final boolean useFullBytes) {
		this.context 			= context;
		// Null when no context is given; the icon lookup is then skipped.
		this.packageManager		= (context != null) ? context.getPackageManager() : null;
		this.settings			= settings;
		// Keeps the caller's list reference, so changes to that list show up in the next getCount
		// and getView.
		this.accounts    		= items;
		this.colors				= colors;
		this.useFullBytes		= useFullBytes;
	}

	public int getCount() {
		return accounts.size();
	}

	public Object getItem(int position) {
		return accounts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent) {
		String label = "";
		String pkg = "";
		View vi = convertView;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused; with a null root, the
		// layout's own root layout params are not applied.
		vi = inflater.inflate(Layout.top_savers_view, null);

		pkg = this.accounts.get(position).appVersion;
		if (pkg != null) {
			if (this.packageManager != null) {	
				try {
					ImageView appIcon = (ImageView)vi.findViewById(Id.app_icon);
					Drawable icon = this.packageManager.getApplicationIcon(pkg);
					appIcon.setImageDrawable(icon);
				} 
				catch (NameNotFoundException e) { }
			}
		}

		// colors must hold an entry for each of the first five positions that exist, so at least
		// five when there are five or more rows.
		if (position < 5) {
			// Draw square in this position's color.
			ImageView rectShape = (ImageView)vi.findViewById(Id.rectangle_shape);                                 
			rectShape.setImageDrawable(new StrokedRectDrawable(this.colors[position]));
		}
		else {
			// Draw gray square for others.
			ImageView rectShape = (ImageView)vi.findViewById(Id.rectangle_shape);                                 
			rectShape.setImageDrawable(new StrokedRectDrawable(Color.GRAY));
		}

		/* Setting the text to app name */
		label = this.accounts.get(position).modelName.toUpperCase(Locale.ENGLISH);
		// App names are looked up only when per-site display is off, the label is not UNKNOWN
		// and a package name is set; otherwise the upper-cased modelName is shown.
		if (settings.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING) == false && 
			!label.equalsIgnoreCase("UNKNOWN") &&
			this.accounts.get(position).appVersion != null) {
			pkg = this.accounts.get(position).appVersion;   // Get package name.
			// If the package is not found, the first space-separated token of appVersion is shown
			// instead, e.g. "com.example.app 2.1" becomes "COM.EXAMPLE.APP".
			String[] tokens = pkg.split(" ");
			try {
				ApplicationInfo app = this.packageManager.getApplicationInfo(pkg, 0);
				String applicationLabel = (String) (app!=null ? this.packageManager.getApplicationLabel(app) : "");
				((TextView)vi.findViewById(Id.app_name)).setText(applicationLabel.toUpperCase(Locale.ENGLISH));
			} 
			catch (NameNotFoundException e) {
				((TextView)vi.findViewById(Id.app_name)).setText(tokens[0].toUpperCase(Locale.ENGLISH));  
			}
		}
		else {
			((TextView)vi.findViewById(Id.app_name)).setText(label);
		}

		// Always shows two decimals; readableBytes receives either totalBytes() or
		// downloadedBytes, depending on useFullBytes.
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		((TextView)vi.findViewById(Id.bytes_saved)).
			setText(CacheFrontActivity
					.readableBytes((useFullBytes ?
					this.accounts.get(position).totalBytes()    : 
					this.accounts.get(position).downloadedBytes), 
					decimalFormat, 
					true));
		return vi;
	}
}
