/*
 * Binds a mixed list of rows for a cache statistics screen. String items become section headers,
 * CacheTotals items fill a fixed totals layout, and TrafficStats2 items become account or domain
 * rows depending on their carrierName. getItemViewType classifies each item, and getView turns
 * that code back into a RowType through fromCode and fills the matching layout. getViewTypeCount
 * reports the four codes so the list recycles views only within a type. Callers set context and
 * fill items before the list asks for views, then call notifyDataSetChanged.
 */
package com.velledex.cacheengine.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velledex.cacheengine.d.CacheTotals;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.TextUtils2;
import com.velledex.core.TrafficStats2;
import com.velledex.resources.AppResources.Id;
import com.velledex.resources.AppResources.Layout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

final public class CacheStatsAdapter extends BaseAdapter {

	/**
	 * Every inflation in getView uses this, so it must be set before the list first asks for a
	 * row.
	 */
	public Context context;
	/**
	 * Renders the speedup ratio with grouping and one decimal, e.g. 1234.56 becomes 1,234.6.
	 */
	private final DecimalFormat speedupFormat = new DecimalFormat("#,##0.0");
	/**
	 * Applied to the rounded long percent, so it prints a whole number such as 25.
	 */
	private final DecimalFormat percentFormat = new DecimalFormat("###.##");
	/**
	 * Scratch value that each account row rewrites before building its text; no row reads another
	 * row's value.
	 */
	private long percentValue = 0;
	

	/**
	 * Holds Strings, CacheTotals and TrafficStats2 objects in display order. getCount treats a
	 * null list as empty, but getItem, getItemViewType and getView index it directly.
	 */
	public List<Object> items = new ArrayList<Object>();

	/**
	 * Codes double as Android view types, so they must stay between 0 and getViewTypeCount() - 1;
	 * adding a constant raises that count automatically.
	 */
	public enum RowType {
		HEADER (0), 
		ACCOUNT_ROW (1), 
		DOMAIN_ROW (2),
		TOTAL_ROW (3);
		
		public final int code;
		private RowType(int code){
			this.code = code;
		}

		/**
		 * Linear search over the constants; an unknown code yields null, and a Java switch on null
		 * in getView throws a NullPointerException.
		 */
		public static RowType fromCode(int code) {
			for (RowType rtype : RowType.values()) {
				if (rtype.code == code) {
					return rtype;
				}
			}
			return null;
		}
	}

	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RowType rowType = RowType.fromCode(getItemViewType(position));
		int[] ids;
		int vid;
		switch(rowType) {
		case ACCOUNT_ROW:
			// A holder is created and tagged only for a fresh view; a recycled view comes from the
			// same view type's pool and already carries one.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(Layout.list_domain_item, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(Id.domain_text_view);
				holder.detail1 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental1);
				holder.detail2 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental2);
				holder.detail3 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental3);
				holder.detail4 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental4);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			TrafficStats2 ts = (TrafficStats2) items.get(position);
			holder.title.setText(ts.subscriberId);

			// Stays 0 when cacheHits is 0, so there is no division by zero. Otherwise bytes
			// downloaded minus uploaded are divided by cacheHits / 1000, e.g. 3000 downloaded,
			// 1000 uploaded and 500 cacheHits give 2000 / 0.5 = 4000.
			double cachedSpeed = 0.0;
			if (ts.cacheHits > 0)
				cachedSpeed = ((double)(ts.downloadedBytes - ts.uploadedBytes) / (ts.cacheHits/1000.0));

			// Same scaling with vpnTime: 3000 downloaded over a vpnTime of 1500 gives 3000 / 1.5 =
			// 2000.
			double vpnSpeed = 0.0;
			if (ts.vpnTime > 0) {
				vpnSpeed = (double)ts.downloadedBytes / (ts.vpnTime / 1000.0);
			}

			// Adding 0.5 before the cast rounds to the nearest whole percent: 250 uploaded of 1000
			// downloaded gives 25.0 + 0.5, truncated to 25.
			if (ts.uploadedBytes > 0 && ts.downloadedBytes > 0) { 
				percentValue = (long)(((double)ts.uploadedBytes  * 100.0 / (double)ts.downloadedBytes) + 0.5);
			}
			else {
				percentValue = 0;
			}

			// Set visible on every bind, whatever state a recycled view was in.
			holder.detail4.setVisibility(View.VISIBLE);
			holder.detail1.setText("Bytes: " + AbstractStatsCollector.formatBytes(ts.uploadedBytes) + " cache " + AbstractStatsCollector.formatBytes(ts.downloadedBytes) + " total (" + percentFormat.format(percentValue) +"%)");
			// With the example numbers the ratio is 2000 / 4000, shown as 0.5X.
			holder.detail2.setText("Speedup: " + speedupFormat.format(vpnSpeed / cachedSpeed) + "X");
			holder.detail3.setText("Cache: " + ts.retryCount + " items "  + AbstractStatsCollector.formatBytes(ts.vpnBytes));
			holder.detail4.setText("Dups: " + ts.averageBytes + " items " + AbstractStatsCollector.formatBytes(ts.peakBytes));
			break;

		case DOMAIN_ROW:
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(Layout.list_domain_item, parent, false);
				ViewHolder holder2 = new ViewHolder();
				holder2.title = (TextView) convertView.findViewById(Id.domain_text_view);
				holder2.detail1 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental1);
				holder2.detail2 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental2);
				holder2.detail3 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental3);
				holder2.detail4 = (TextView) convertView.findViewById(Id.debug_domain_textview_supplemental4);
				convertView.setTag(holder2);
			}
			ViewHolder holder2 = (ViewHolder) convertView.getTag();
			TrafficStats2 ts2 = (TrafficStats2) items.get(position);
			holder2.title.setText(ts2.deviceId);

			// The Compressed and Video lines are appended only when their counters are positive,
			// so detail1 shows one to three lines.
			String byteStr = "Bytes: " + AbstractStatsCollector.formatBytes(ts2.roamingBytes) + " total " +
					AbstractStatsCollector.formatBytes(ts2.uploadedBytes) + " from cache";
			if (ts2.grossBytes > 0) {
				byteStr += "\nCompressed: " + 
						AbstractStatsCollector.formatBytes(ts2.compressedBytes) +
						" actual " + AbstractStatsCollector.formatBytes(ts2.grossBytes) +
						" orig " + 
						ts2.gzipBytes + " reqs " +
						ts2.rawBytes + " larger";
			}
			if (ts2.sentBytes > 0) {
				byteStr += "\nVideo: " +
						ts2.eventCount + " reqs " +
						AbstractStatsCollector.formatBytes(ts2.sentBytes) + " saved";
			}

			String auxStr = "Cacheable: " + AbstractStatsCollector.formatBytes(ts2.sortKey) + " total " + 
					AbstractStatsCollector.formatBytes(ts2.droppedBytes) + " tracked " + 
					AbstractStatsCollector.formatBytes(ts2.queuedBytes) + " repeat";

			String connStr = "Connections: " + ts2.rttTime + " for " + TextUtils2.formatDuration(ts2.stallTime);

			// Unlike the byte text, the Encrypted line is always appended.
			String reqStr = "Requests: " + ts2.cellBytes + " total " + 
					ts2.cellTime + " from cache";
			reqStr += "\nEncrypted: " + 
					AbstractStatsCollector.formatBytes(ts2.mobileBytes) + " http " + 
					AbstractStatsCollector.formatBytes(ts2.wifiBytes) + " https ";

			holder2.detail1.setText(byteStr);
			holder2.detail2.setText(auxStr);
			holder2.detail3.setText(connStr);
			holder2.detail4.setText(reqStr);

			break;

		case HEADER:
			// Headers inflate a new view on every call and ignore convertView, so nothing from an
			// earlier header carries over, including its text size.
			convertView = LayoutInflater.from(context).inflate(Layout.list_header, parent, false);
			ViewHolder holders = new ViewHolder();
			holders.title = (TextView) convertView.findViewById(Id.header_text_view);
			convertView.setTag(holders);

			ViewHolder headerHolder = (ViewHolder) convertView.getTag();
			String headerStringValue = (String) getItem(position);

			// Only these three titles, compared ignoring case, are enlarged to 30sp; other headers
			// keep the layout's size.
			if (headerStringValue.equalsIgnoreCase("App Statistics") ||
					headerStringValue.equalsIgnoreCase("Totals") ||
					headerStringValue.equalsIgnoreCase("Cached Domains")) {
				headerHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
			headerHolder.title.setText(headerStringValue);
			break;

		// A recycled totals view has its text refreshed from the current CacheTotals.
		case TOTAL_ROW:
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(Layout.debug_totals_row, parent, false);
			}
			// The whole row is refilled from this CacheTotals whether the view is new or recycled.
			CacheTotals ct = (CacheTotals) items.get(position);
			((ViewGroup) convertView).getChildCount();
			int startViewIndex = 0;
			// Twenty-two ids, matching the loop bound below. The video savings title id has no
			// branch in the if chain, so it keeps its text from the layout.
			ids = new int[] {
					Id.textView10, Id.textView11, Id.textView12,
					Id.textView20, Id.textView21,
					Id.textView30, Id.textView31,
					Id.textView40, Id.textView41,
					Id.textView50, Id.textView51,
					Id.textView60, Id.textView61,
					Id.textView70, Id.textView71,
					Id.textView80, Id.textView81,
					Id.textView90, Id.textView91,
					Id.debug_totals_row_video_savings_title,
					Id.debug_totals_row_video_savings_requests_throttled,
					Id.debug_totals_row_video_savings_bytes_saved
			};
			// This row keeps no holder, so each id is looked up with findViewById on every bind,
			// and the if chain picks the value for that id.
			for (int i=startViewIndex; i<22; ++i) {
				vid = ids[i];
				TextView tv = (TextView) convertView.findViewById(vid);

				if (vid == Id.textView10) 
					tv.setText(ct.totalItems + " total");
				else if (vid == Id.textView11)
					tv.setText(ct.activeItems + " active");
				else if (vid == Id.textView12)
					tv.setText(ct.fileCount + " files");

				else if (vid == Id.textView20)
					tv.setText(AbstractStatsCollector.formatBytes(ct.httpBytes) + " http");
				else if (vid == Id.textView21)
					tv.setText(AbstractStatsCollector.formatBytes(ct.httpsBytes) + " https");

				else if (vid == Id.textView30)
					tv.setText(AbstractStatsCollector.formatBytes(ct.totalBytes) + " total");
				else if (vid == Id.textView31) 
					tv.setText(AbstractStatsCollector.formatBytes(ct.cachedBytes) + " from cache");

				else if (vid == Id.textView40)
					tv.setText(AbstractStatsCollector.formatBytes(ct.tcpTotal) + " total");
				else if (vid == Id.textView41)
					tv.setText(AbstractStatsCollector.formatBytes(ct.tcpCached) + " from cache");

				else if (vid == Id.textView50)
					tv.setText(AbstractStatsCollector.formatBytes(ct.udpTotal) + " total");
				else if (vid == Id.textView51)
					tv.setText(AbstractStatsCollector.formatBytes(ct.udpCached) + " from cache");

				else if (vid == Id.textView60)
					tv.setText(AbstractStatsCollector.formatBytes(ct.networkBytes) + " from network");
				else if (vid == Id.textView61)
					tv.setText(AbstractStatsCollector.formatBytes(ct.networkCached) + " from cache");

				else if (vid == Id.textView70)
					tv.setText(ct.requestCount + " count");
				else if (vid == Id.textView71)
					tv.setText(TextUtils2.formatDuration(ct.durationMs) + " duration");

				else if (vid == Id.textView80)
					tv.setText(ct.hitCount + " count");
				else if (vid == Id.textView81)
					tv.setText(ct.hitCached + " from cache");

				else if (vid == Id.textView90)
					tv.setText(AbstractStatsCollector.formatBytes(ct.originalBytes) + " -> " + AbstractStatsCollector.formatBytes(ct.optimizedBytes));
				else if (vid == Id.textView91)
					tv.setText(AbstractStatsCollector.formatBytes(ct.originalBytes - ct.optimizedBytes) + " savings");

				else if (vid == Id.debug_totals_row_video_savings_requests_throttled)
					tv.setText(ct.throttledRequests + " requests");
				else if (vid == Id.debug_totals_row_video_savings_bytes_saved)
					tv.setText(AbstractStatsCollector.formatBytes(ct.bytesSaved) + " saved");
			}

		default:
			break;
		}
		return convertView;
	}

	/**
	 * Caches the five TextViews of list_domain_item so recycled account and domain rows skip
	 * findViewById; header rows set only title.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView detail1;
		public TextView detail2;
		public TextView detail3;
		public TextView detail4;
	}

	@Override
	public int getItemViewType(int position) {
		// The item's runtime class decides the row kind, checked in this order.
		Object object = items.get(position);
		if (object instanceof String) {
			return RowType.HEADER.code;
		}
		if (object instanceof CacheTotals) {
			return RowType.TOTAL_ROW.code;
		}
		// A TrafficStats2 is an account row only when carrierName equals "(a) " exactly, trailing
		// space included; any other value, null too, makes it a domain row.
		if (object instanceof TrafficStats2) {
			// Stats marked with the "(a) " carrier name are account rows
			if ("(a) ".equals(((TrafficStats2) object).carrierName)) {
				return RowType.ACCOUNT_ROW.code;
			}
			else {
				return RowType.DOMAIN_ROW.code;
			}
		}

		// The base adapter returns 0, which is HEADER's code.
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// Four, one per RowType constant; every code from getItemViewType must be below this.
		return RowType.values().length;
	}
}
