/*
 * Main statistics screen, showing data-usage fragments in a ViewPager under action-bar tabs, in
 * one of two modes. Summary mode has three pages tied to the weekly, monthly and all tabs.
 * Clicking an entry switches to a one-page detail mode for that TrafficStats2 entry, and Back
 * returns to the summary on the tab the click came from. A CacheStateReceiver, registered in
 * onResume and unregistered in onPause, passes service state changes to setState, which controls
 * the debug menu entries. Subclasses start the cache service and open settings, and static helpers
 * format byte counts with decimal units.
 */
package com.velledex.cacheengine.app.cachefront;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.ProblemReportNotifier;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.savings.AbstractStatisticsFragment;
import com.velledex.cacheengine.savings.LastWeekUsage;
import com.velledex.cacheengine.savings.MonthlyUsage;
import com.velledex.cacheengine.savings.SinceInstallUsage;
import com.velledex.cacheengine.savings.WeeklyChartData;
import com.velledex.cacheengine.savings.WeeklyUsage;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.TrafficStats2;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.resources.AppResources;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class CacheFrontActivity extends FragmentActivity implements AbstractStatisticsFragment.StatisticsItemClickListener, CommandCallback {
	
	/**
	 * Decimal unit sizes, so 1 KB is 1000 bytes and 1,500 bytes formats as 1.5 KB.
	 */
	public static final double 	KB = 1000.0;
	public static final double 	MB = 1000000.0;
	public static final double 	GB = 1000000000.0;
	
	// For storing object in Bundles
	public static final String	ACCTDOMAIN = "ACCTDOMAIN";
	
	public static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(CacheFrontActivity.class.getSimpleName());
	
	/**
	 * These injected fields are filled in onCreate, right after setContentView, and used from
	 * onResume onward.
	 */
	protected @Inject CacheManager uiHelper;
	protected @Inject NetworkProbe clientContext;
	@Inject public Preferences moboSharedPrefs;
	@Inject public ServiceManagerDelegate serviceManagerState;
	@Inject protected ProxyServerContext proxyPlatform;
	@Inject protected ServiceStateChecker platformRestrictions;
	
	private ViewPager viewPager;
	/**
	 * Shared by every summary tab and moves the pager to the tab's position, so tab order must
	 * match page order in StatisticsPagerAdapter.
	 */
	ActionBar.TabListener tabListener;
    private ActionBar actionBar;
	/**
	 * Replaced whenever the mode changes; whether it is a StatisticsPagerAdapter or a
	 * DetailedPagerAdapter is how onPause, onResume and Back tell which mode is showing.
	 */
	private FragmentStatePagerAdapter pageAdapter;
	/**
	 * Null until onCreateOptionsMenu runs, and loadOptionsMenu does nothing while it is null.
	 */
	private Menu menu;
	
	// 0 = none, 1 = stopped, 2 = stopping, 3 = starting, 4 = started
	protected int state = 0;
	private CacheStateReceiver receiver = null;
	/**
	 * The entry shown in detail mode; null until the first item click, and onResume rebuilds
	 * detail mode only when it is set.
	 */
	private TrafficStats2 currentAcctDomain = null;
	/**
	 * Chooses the detail fragment; it stays null, or keeps its previous value, when the clicked
	 * fragment is not one of the three summary types.
	 */
	private PeriodType currentType;
	
	// Back press variables
	private int pressBackTab = 0;
	/**
	 * pressBackTab holds the summary page to return to and secondScreenTab the detail page;
	 * onPause saves the current page into whichever matches the active adapter.
	 */
	private int secondScreenTab = 0;
	
	/**
	 * Period of the summary page an entry was clicked on: page 0 gives WEEKLY, page 1 MONTHLY and
	 * page 2 ALL.
	 */
	enum PeriodType {
		WEEKLY,
		MONTHLY,
		ALL
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layout.activity_cachefront);
		
		((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);
		
		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		//Initialize the ViewPager and set an adapter
		viewPager = new ViewPager(this);
		// A pager built in code needs an id before a FragmentStatePagerAdapter can attach page
		// fragments to it.
		viewPager.setId(AppResources.Id.view_pager);
		// A limit of 3 covers every page of both adapters, so no page is torn down while swiping.
		viewPager.setOffscreenPageLimit(3);
		
		LinearLayout statsPanel = (LinearLayout) findViewById(AppResources.Id.panelStats);
		statsPanel.addView(viewPager);

		pageAdapter = new StatisticsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pageAdapter);

		tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		};
		
		// When swiping between pages, select the
		// corresponding tab.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab bar in step with swipes, the reverse of onTabSelected.
				getActionBar().setSelectedNavigationItem(position);
			}
		});
		addStatisticsTabs();

		receiver = new CacheStateReceiver(this);
	}
	
	/**
	 * Called from onResume whenever the ENABLED preference is set.
	 */
	abstract protected void startCacheService();

	/**
	 * Rebuilds the three summary tabs in page order 0, 1, 2 and restores the app name and launcher
	 * icon that detail mode replaces.
	 */
	private void addStatisticsTabs(){
	    actionBar.removeAllTabs();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    actionBar.addTab(actionBar.newTab().setText(AppResources.Strings.weekly)
	        .setTabListener(tabListener));
	    actionBar.addTab(actionBar.newTab().setText(AppResources.Strings.monthly)
	        .setTabListener(tabListener));
	    actionBar.addTab(actionBar.newTab().setText(AppResources.Strings.all)
	        .setTabListener(tabListener));

	    String appname = CacheUtilities.getApplicationName(this);
	    setTitle(appname);
	    actionBar.setIcon(AppResources.Drawable.ic_launcher);        
	}

	
	/**
	 * Switches the action bar to standard mode with no tabs, then shows the selected entry's app
	 * icon and a title; it reads currentAcctDomain, which every caller sets first.
	 * currentAcctDomain.appVersion is passed as the package name, and if that package is not found
	 * the outer catch leaves the title and icon as they were.
	 */
	private void addDetailedStatisticsTabs() {
 
	    PackageManager pm = this.getPackageManager();
	    actionBar.removeAllTabs();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    if (pm != null) {
	    	try {
	    		actionBar.setIcon(pm.getApplicationIcon(currentAcctDomain.appVersion));
				// With GUI_PER_SITE_SHOWING on, the title is the entry's modelName; otherwise it
				// is the package's app label in upper case, using the English locale so the casing
				// does not depend on the device language.
				if (moboSharedPrefs.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING)) {
					setTitle(currentAcctDomain.modelName);
				} else {
					try {
						ApplicationInfo ai = pm.getApplicationInfo(currentAcctDomain.appVersion, 0);
						String appname = ai!=null ? pm.getApplicationLabel(ai).toString() : "";
						setTitle(appname.toUpperCase(Locale.ENGLISH));
					} catch (PackageManager.NameNotFoundException e) {
						setTitle("");
					}
				}
				actionBar.setIcon(getPackageManager().getApplicationIcon(currentAcctDomain.appVersion));
			} catch (PackageManager.NameNotFoundException e) {
				
			}	    	
	    }
	}
	

	/**
	 * Inflates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that later state changes can toggle menu items through loadOptionsMenu.
		this.menu = menu;
		getMenuInflater().inflate(AppResources.Menu.activity_cachefront, menu);
		loadOptionsMenu();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the screen for the selected options menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == AppResources.Id.action_settings) {
			startSettingsActivity();
		} else if (id == AppResources.Id.action_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (id == AppResources.Id.action_debug) {
			startActivity(new Intent(this, DebugActivity.class));
		} else if (id == AppResources.Id.action_connection_monitor) {
			startActivity(new Intent(this, ConnectionMonitorActivity.class));
		}
		// Every item, including any not matched above, is reported as handled.
		return true;
	}
	
	@Override
	public void onPause() { 
		// Saves the page for the active mode before onResume can replace the adapter.
		if (pageAdapter instanceof DetailedPagerAdapter)
			secondScreenTab = viewPager.getCurrentItem();
		else
			pressBackTab = viewPager.getCurrentItem();
		// Balances the registerReceiver call in onResume.
		CacheUtilities.safeUnregisterReceiver(this, receiver);
		super.onPause();
	}
	
	/**
	 * Shows the debug and connection monitor entries only when state is 4 and developer mode is
	 * on, and hides both otherwise. Called from onCreateOptionsMenu, onResume and every state
	 * change.
	 */
	private void loadOptionsMenu() {
		if (menu == null) {
			return;
		}

		// Debug entries only while the service is started
		if (state == 4 && moboSharedPrefs.isDeveloperMode())
		{
			menu.findItem(AppResources.Id.action_debug).setVisible(true);
			menu.findItem(AppResources.Id.action_connection_monitor).setVisible(true);
		}
		else
		{
			menu.findItem(AppResources.Id.action_debug).setVisible(false);
			menu.findItem(AppResources.Id.action_connection_monitor).setVisible(false);
		}
	}

	/**
	 * Opened by the settings menu item.
	 */
	abstract public void startSettingsActivity();

	@Override
	public void onResume() {
		super.onResume();

		LOGGER.debug("Resuming: " + getClass().getSimpleName());
		loadOptionsMenu();
		
		// Detail mode comes back only if an entry was chosen and the detail adapter was active at
		// pause; otherwise the summary is rebuilt at pressBackTab.
		if (currentAcctDomain != null && pageAdapter instanceof DetailedPagerAdapter) {
			setDetailedStatisticsPageAdapter();
		} else {
			setStatisticsPageAdapter();
		}

		// Registered on every resume and unregistered in onPause, so state updates arrive only
		// while the screen is in the foreground.
		registerReceiver(receiver, receiver.stateFilter);

		// When the service is disabled the screen goes straight to state 1, which also hides the
		// debug entries.
		if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED)) {
			LOGGER.warn("Starting Cache Service");
			startCacheService();
		} else {
			// Stopped
			setState(1);
		}
				
		ProblemReportNotifier.INSTANCE.dispatchPendingResult(this, moboSharedPrefs);
		
		uiHelper.requestOverlayPermission(this);
	}
	
	/**
	 * Maps a state code to display text, returning Unknown for codes outside 0 to 4, and refreshes
	 * the menu as a side effect, which is why setState goes through it.
	 */
	private String getState(int state) {
		String stateDesc = "Unknown";
		switch (state) {
		case 0:
			stateDesc = "None";
			break;
		case 1:
			stateDesc = getString(AppResources.Strings.state_service_stopped);
			break;
		case 2:
			stateDesc = getString(AppResources.Strings.state_service_stopping);
			break;
		case 3:
			stateDesc = getString(AppResources.Strings.state_service_starting);
			break;
		case 4:
			stateDesc = getString(AppResources.Strings.state_service_started);
			break;
		default:
			break;
		}
		loadOptionsMenu();
		return stateDesc;
	}

	@Override
	public void onStateChanged(Context context, int newState) {
		setState(newState);
	}

	/**
	 * Every state update, whether from the receiver or from onResume, passes through here; the
	 * field is stored before getState runs so that loadOptionsMenu sees the new value.
	 */
	private void setState(int newState) {
		state = newState;
		String stateText = getState(state);
		LOGGER.debug("stateChanged: " + stateText);
	}

	private void setStatisticsPageAdapter() {
		pageAdapter = new StatisticsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pageAdapter);
		addStatisticsTabs();
		viewPager.setCurrentItem(pressBackTab);
	}

	/**
	 * Summary adapter: page 0 is LastWeekUsage, page 1 WeeklyChartData and page 2
	 * SinceInstallUsage, matching the weekly, monthly and all tabs. Each fragment is created on
	 * first request and reused by this adapter instance, and a new adapter starts with new
	 * fragments.
	 */
	final class StatisticsPagerAdapter extends FragmentStatePagerAdapter {
		private Fragment weeklyFragment;
		private Fragment monthlyFragment;
		private Fragment allFragment;

		public StatisticsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// Item position: -2 makes the pager recreate its pages
		@Override
		public final int getItemPosition(Object object) {
			return -2;
		}

		// Page fragment at the given position
		@Override
		public final Fragment getItem(int i) {
			switch (i) {
			case 0:
				if (weeklyFragment == null) {
					weeklyFragment = new LastWeekUsage();
				}
				return weeklyFragment;

			case 1:
				if (monthlyFragment == null) {
					monthlyFragment = new WeeklyChartData();
				}
				return monthlyFragment;
				
			case 2:
				if (allFragment == null) {
					allFragment = new SinceInstallUsage();
				}
				return allFragment;

			default:
				break;
			}

			// Reached only for positions outside 0 to 2, which getCount rules out.
			return null;
		}
		
		// Page count
		@Override
		public final int getCount() {
			// Must equal the number of tabs added in addStatisticsTabs.
			return 3;
		}
	}
	
	/**
	 * Used by onResume to return to detail mode with the saved entry and period.
	 */
	private void setDetailedStatisticsPageAdapter() {
		pageAdapter = new DetailedPagerAdapter(getSupportFragmentManager(), currentAcctDomain, currentType);
		viewPager.setAdapter(pageAdapter);
		addDetailedStatisticsTabs();
		// This is 0, since the detail adapter has one page.
		viewPager.setCurrentItem(secondScreenTab);
	}
	
	/**
	 * Detail adapter holding a single page for one entry and one period.
	 */
	final class DetailedPagerAdapter extends FragmentStatePagerAdapter {
		private Fragment fragment;
		private TrafficStats2 accountDomain;
		private PeriodType periodType;

		public DetailedPagerAdapter(FragmentManager fm, TrafficStats2 accountDomain, PeriodType periodType) {
			super(fm);
			this.accountDomain = accountDomain;
			this.periodType = periodType;
		}

		// Item position: -2 makes the pager recreate its pages
		@Override
		public final int getItemPosition(Object object) {
			return -2;
		}

		// Page fragment at the given position
		@Override
		public final Fragment getItem(int i) {
				switch (i) {
				case 0:
					if (fragment == null) {
						// WEEKLY gives WeeklyUsage, while MONTHLY, ALL and null all give
						// MonthlyUsage.
						if (periodType == PeriodType.WEEKLY)
							fragment = new WeeklyUsage();
						else if (periodType == PeriodType.MONTHLY)
							fragment = new MonthlyUsage();
						else
							fragment = new MonthlyUsage();
						Bundle args = new Bundle();
						// The entry reaches the fragment as a serializable argument under
						// ACCTDOMAIN.
						args.putSerializable(CacheFrontActivity.ACCTDOMAIN, accountDomain);
						fragment.setArguments(args);
					}
					return fragment;

				default:
					break;
				}
	
				return null;
			}

		// Page count
		@Override
		public final int getCount() {
			return 1;
		}
	}
	
	// Back press is pressed
	@Override
	public void onBackPressed(){
		// In detail mode, Back returns to the summary at pressBackTab instead of closing the
		// activity.
		if (viewPager.getAdapter() instanceof DetailedPagerAdapter) {
			setStatisticsPageAdapter();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The unit is chosen from keyNumber but applied to value. For example, with pattern 0.##,
	 * keyNumber 2,500,000 and value 750,000 give 0.75 MB. When capitalized is false only the
	 * number is returned.
	 */
	public static String readableBytes(double keyNumber, double value, DecimalFormat df, boolean capitalized) {
		StringBuilder res = new StringBuilder();
		if (keyNumber < KB) {
			res.append(df.format(value));
			if (capitalized)
				res.append(" BYTES");
		} else if (keyNumber < MB) {
			res.append(df.format(value / KB));
			if (capitalized)
				res.append(" KB");
		} else if (keyNumber < GB) {
			res.append(df.format(value / MB));
			if (capitalized)
				res.append(" MB");
		} else {
			res.append(df.format(value / GB));
			if (capitalized)
				res.append(" GB");
		}
		return res.toString();
	}
	
	/**
	 * Picks the unit from the count itself: with pattern 0.#, 999 gives 999 BYTES, 1,000 gives 1
	 * KB and 1,500 gives 1.5 KB. The suffix is added only when capitalized is true.
	 */
	public static String readableBytes(double bytesTransferred, DecimalFormat df, boolean capitalized) {
		StringBuilder res = new StringBuilder();
		if (bytesTransferred < KB) {
			res.append(df.format(bytesTransferred));
			if (capitalized)
				res.append(" BYTES");
		} else if (bytesTransferred < MB) {
			res.append(df.format(bytesTransferred / KB));
			if (capitalized)
				res.append(" KB");
		} else if (bytesTransferred < GB) {
			res.append(df.format(bytesTransferred / MB));
			if (capitalized)
				res.append(" MB");
		} else {
			res.append(df.format(bytesTransferred / GB));
			if (capitalized)
				res.append(" GB");
		}
		return res.toString();
	}
	
	// Call back for detailed graph of the item click.
	@Override
	public void onStatisticsFragmentItemClick(Serializable domain, Object pos) {
		// Any other object shows an error toast and leaves the current mode unchanged.
		if (domain instanceof TrafficStats2) {
			// check which fragment was clicked.
			if(pos instanceof LastWeekUsage){
				pressBackTab = 0;
				currentType = PeriodType.WEEKLY;
			}else if(pos instanceof WeeklyChartData){
				pressBackTab = 1;
				currentType = PeriodType.MONTHLY;
			}else if(pos instanceof SinceInstallUsage){
				pressBackTab = 2;
				currentType = PeriodType.ALL;
			}
			
			currentAcctDomain = (TrafficStats2) domain;
			// Switches to detail mode directly; unlike setDetailedStatisticsPageAdapter, it does
			// not set the current page.
			pageAdapter = new DetailedPagerAdapter(getSupportFragmentManager(), currentAcctDomain, currentType);
			viewPager.setAdapter(pageAdapter);
			addDetailedStatisticsTabs();
		} else {
			Toast.makeText(getApplicationContext(), "There was a problem with your request. Please try again later", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 456 is handled; on Android M and later, once overlay permission is
		// granted, both overlays are shown.
		if (requestCode == 456) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
				uiHelper.showDevOverlay();
				uiHelper.showBandwidthOverlay();
			}
		}
	}
	
	/**
	 * Uses the same thresholds as readableBytes but returns only the unit name: 999 gives BYTES,
	 * 1,000 gives KB and 2,500,000 gives MB.
	 */
	public static String getUnits(long length) {
		double keylength = length;
		if (keylength < KB) {
			return "BYTES";
		} else if (keylength < MB) {
			return "KB";
		} else if (keylength < GB) {
			return "MB";
		}
		return "GB";
	}

	@Override
	public void onCommand(Context context, int commandId, int intData,
			String stringData) {
		// Does nothing on onCommand
	}

}
