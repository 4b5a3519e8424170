/*
 * Shows a traffic-savings screen: a stacked line chart, a total and a ranked list of entries, or
 * an empty-state panel when there is nothing to show. Subclasses decide which entries to load,
 * what the x-axis labels are and what key goes with a click. After injection, onActivityCreated
 * fetches the entries and uses their total to choose between the empty and the stats panel. If the
 * stats panel is chosen, onResume starts LoadStatsTask, which builds the chart series in the
 * background and then fills the list, total and chart on the UI thread. List clicks are passed to
 * the host activity, which must implement StatisticsItemClickListener.
 */
package com.velledex.cacheengine.savings;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.DirectoryReaderFactory;
import com.velledex.cacheengine.adapter.TopSaversAdapter;
import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.CacheStatsReporter;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TrafficStats2;
import com.velledex.resources.AppResources;
import com.velledex.core.logging.LoggerFactory2;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;

public abstract class AbstractStatisticsFragment
  extends Fragment
{
  protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(AbstractStatisticsFragment.class.getSimpleName());
  @Inject
  protected CacheStoreProvider2 dataManager;
  @Inject
  protected StoreFactory dataStore;
  @Inject
  protected StorageManager preferences;
  @Inject
  protected Preferences settings;
  @Inject
  protected CacheAllocator statsSource;
  protected Context context;
  private GraphicalView chart;
  private TextView totalText;
  private LinearLayout chartContainer;
  private ListView listView;
  private StatisticsItemClickListener listener;
  protected final String statsUri = "content://com.velledex.cacheengine.statistics/";
  protected boolean showEmptyState = true;
  private TopSaversAdapter adapter;
  /**
   * Six packed ARGB colours, one for each chart series by position, also passed to the list
   * adapter so rows can match their lines; maxChartEntries must stay at or below this array's
   * length or drawChart indexes past its end.
   */
  int[] chartColors = { -65536, -16711681, -16776961, -256, -16711936, -7829368 };
  /**
   * Filled by LoadStatsTask from buildSeries and read by drawChart, which plots at most
   * maxChartEntries of them.
   */
  protected List<XYSeries> chartSeries;
  /**
   * Entries behind both the list and the total; list click positions index straight into this
   * list, so it must stay the same list that was given to the adapter.
   */
  protected List<TrafficStats2> entries;
  /**
   * Set to the moment of construction and never moved, so the date helpers below report the day
   * the fragment was created.
   */
  protected Calendar calendar;
  protected int maxChartEntries = 6;
  
  protected final int currentDay()
  {
    // Calendar field 5 is DAY_OF_MONTH.
    return this.calendar.get(5);
  }
  
  protected final int currentYear()
  {
    // Calendar field 1 is YEAR.
    return this.calendar.get(1);
  }
  
  protected final int currentMonth()
  {
    // Calendar field 2 is MONTH, which counts from zero, so one is added to give 1 to 12.
    return this.calendar.get(2) + 1;
  }
  
  public AbstractStatisticsFragment()
  {
    this.entries = new ArrayList();
    this.chartSeries = new ArrayList();
    this.calendar = Calendar.getInstance();
    this.calendar.setTime(new Date());
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(AppResources.Layout.statistics_fragment_dual, container, false);
    
    ((TextView)view.findViewById(AppResources.Id.noStats).findViewById(AppResources.Id.vpn_activity_learn_more)).setMovementMethod(LinkMovementMethod.getInstance());
    
    View statsView = view.findViewById(AppResources.Id.yesStats);
    listView = ((ListView)statsView.findViewById(AppResources.Id.topSavers_listview));
    listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
    {
      @Override
      public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
      {
        // listener is only set in onActivityCreated, which runs after onCreateView but before any
        // click can arrive.
        AbstractStatisticsFragment.this.listener.onStatisticsFragmentItemClick(entries.get(position), getSelectionKey());
      }
    });
    totalText = ((TextView)statsView.findViewById(AppResources.Id.total_saved));
    chartContainer = ((LinearLayout)statsView.findViewById(AppResources.Id.graph_parent));
    // showEmptyState is still true at this point, so the empty panel shows first;
    // onActivityCreated switches panels once data is known.
    bindEmptyState(view);
    
    return view;
  }
  
  /**
   * Shows exactly one of the two panels and hides the other. A null view falls back to getView(),
   * which lets onActivityCreated call this after the view exists.
   */
  private void bindEmptyState(View view)
  {
    if (view == null) {
      view = getView();
    }
    View noStatsView = view.findViewById(AppResources.Id.noStats);
    View statsView = view.findViewById(AppResources.Id.yesStats);
    if (showEmptyState)
    {
      noStatsView.setVisibility(View.VISIBLE);
      statsView.setVisibility(View.INVISIBLE);
      return;
    }
    noStatsView.setVisibility(View.INVISIBLE);
    statsView.setVisibility(View.VISIBLE);
  }
  
  @Override
  public final void onResume()
  {
    // Skips the background load on the empty panel. onActivityCreated runs before onResume, so the
    // flag already reflects the fetched entries.
    if (!showEmptyState)
    {
      logger.debug("Gathering stats for display.");
      new LoadStatsTask().execute(new Context[] { context });
    }
    super.onResume();
  }
  
  protected abstract List<TrafficStats2> fetchEntries(AbstractStatsCollector collector);
  
  protected abstract List<TrafficStats2> loadEntries(AbstractStatsCollector collector);
  
  protected abstract String[] getSeriesLabels();
  
  /**
   * Builds and installs the chart from chartSeries and the current total, replacing any chart
   * already in the container. Call it on the UI thread once chartSeries is filled, as
   * onPostExecute does.
   */
  private void drawChart()
  {
    String[] labels = getSeriesLabels();
    
    boolean isShowAmountSaved = settings.getBoolean(PreferenceKey.UI_SHOW_SAVERS);
    long totalSaved = totalSaved(isShowAmountSaved);
    

    long min = 0L;int segmentCount = 4;
    // The y axis is split into four equal integer steps up to the total. For a total of 4,000,000
    // the interval is 1,000,000 and the labels are 0, 1,000,000, 2,000,000, 3,000,000 and
    // 4,000,000. A total of 0 gives five labels of 0.
    long interval = (totalSaved - min) / segmentCount;
    long[] yLabels = new long[segmentCount + 1];
    yLabels[0] = min;
    yLabels[1] = (min + interval);
    yLabels[2] = (min + 2L * interval);
    yLabels[3] = (min + 3L * interval);
    yLabels[4] = (min + interval * segmentCount);
    
    // Leave 5% headroom above the total on the y axis
    float totalAsFloat = ((float)totalSaved);
    long abaxisMax = (long)(totalAsFloat + 0.05F * totalAsFloat);
    
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    // Unit 2 is COMPLEX_UNIT_SP, so 18sp becomes pixels for this display; labels use half that
    // size.
    float textSizePx = TypedValue.applyDimension(2, 18.0F, context.getResources().getDisplayMetrics());
    
    renderer.setLabelsTextSize(textSizePx / 2.0F);
    renderer.setXLabelsPadding(0);
    renderer.setYLabelsPadding(0);
    renderer.setShowGrid(false);
    
    renderer.setXLabels(0);
    
    renderer.setXLabels(0);
    renderer.setYLabels(0);
    renderer.setYLabels(0);
    renderer.setShowLegend(false);
    renderer.setYLabelsAlign(Paint.Align.RIGHT);
    renderer.setAxesColor(-7829368);
    renderer.setMarginsColor(-1);
    renderer.setShowAxes(true);
    renderer.setXLabelsColor(-16777216);
    renderer.setMargins(new int[] { 0, 100, 0, 50 });
    renderer.setPanEnabled(false);
    
    renderer.setYAxisMax(abaxisMax, 0);
    renderer.setPointSize(10.0F);
    
    renderer.setYAxisMin(0.0D, 0);
    
    renderer.setShowTickMarks(true);
    renderer.setFitLegend(false);
    
    for (int j = 0; j < labels.length; j++) {
      renderer.addXTextLabel(j, labels[j]);
    }
    for (int j = 0; j < yLabels.length; j++)
    {
      // The unit divisor is chosen once from abaxisMax, not from each label, so all labels share a
      // scale. With a total of 4,000,000, abaxisMax is 4,200,000, which falls in the middle band,
      // so labels read "0.0" to "4.0".
      DecimalFormat decimalFormat = new DecimalFormat("0.0");
      String formattedValue;
      if (abaxisMax < 1000000L)
      {
        formattedValue = decimalFormat.format(yLabels[j] / 1000.0D);
      }
      else
      {
        if (abaxisMax < 1000000000L) {
          formattedValue = decimalFormat.format(yLabels[j] / 1000000.0D);
        } else
          formattedValue = decimalFormat.format(yLabels[j] / 1.0E9D);
      }
      renderer.addYTextLabel(yLabels[j], formattedValue);
    }
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    if (chartSeries != null)
    {
      // Adds series in order up to maxChartEntries; chartColors[k] ties each line to the list row
      // of the same colour.
      for (int k = 0; k < chartSeries.size() && k <= maxChartEntries - 1; k++)
      {
          dataset.addSeries(chartSeries.get(k));
          XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
          
          seriesRenderer.setColor(chartColors[k]);
          seriesRenderer.setPointStyle(PointStyle.POINT);
          seriesRenderer.setDisplayChartValues(false);
          seriesRenderer.setLineWidth(4.0F);
          seriesRenderer.setFillPoints(true);
          // Fills the area below each line with the series colour. With the stacked values from
          // buildSeries, each band shows one entry's share.
          XYSeriesRenderer.FillOutsideLine pointStyle = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
          pointStyle.setColor(chartColors[k]);
          seriesRenderer.addFillOutsideLine(pointStyle);
          renderer.addSeriesRenderer(seriesRenderer);
      }
    }
    ChartFactory.checkParameters(dataset, renderer);
    LineChart xyChart = new LineChart(dataset, renderer);
    
    chart = new GraphicalView(context, xyChart);
    chartContainer.removeAllViews();
    chartContainer.addView(chart);
  }
  
  /**
   * Sums total bytes when the savings view is on, otherwise downloaded bytes only. Returns 0 for a
   * null or empty list.
   */
  private long totalSaved(boolean isShowAmountSaved)
  {
    long total = 0L;
    if ((entries != null) && (entries.size() > 0))
    {
      Iterator<TrafficStats2> iterator = entries.iterator();
      while (iterator.hasNext())
      {
        TrafficStats2 entry = iterator.next();
        if (isShowAmountSaved) {
          total += entry.totalBytes();
        } else
          total += entry.downloadedBytes;
      }
      return total;
    }
    return 0L;
  }
  
  /**
   * Loads entries through the subclass, sorts them by last y value from largest to smallest, and
   * makes the plotted values cumulative so lines do not cross. Each entry's tag must hold an
   * XYSeries, and all series are read over the first series' point count. Returns an empty list
   * when nothing is loaded.
   */
  protected final List<XYSeries> buildSeries(AbstractStatsCollector collector)
  {
    List<TrafficStats2> statsList = loadEntries(collector);
    
    List<XYSeries> seriesList = new ArrayList();
    if ((statsList != null) && (statsList.size() > 0))
    {
      Collections.sort(statsList, new LastValueComparator());
      // After sorting, the first series sets how many points are stacked; shorter series would
      // fail in getY.
      int itemCount = ((XYSeries)statsList.get(0).tag).getItemCount();
      int size = statsList.size();
      
      // Stack each series on top of all series that follow it
      for (int k = 0; k < itemCount; k++) {
        for (int i = 0; i < size - 1; i++)
        {
          XYSeries series = (XYSeries)statsList.get(i).tag;
          for(int j=i+1;j<size;j++){
            // Example at one point with originals 5, 3 and 2: series 0 becomes 8 and then 10,
            // series 1 becomes 5, and the last stays 2. The last series is never changed, since i
            // stops at size - 2.
            double stacked = (((XYSeries)statsList.get(j).tag).getY(k) + series.getY(k));
            // Puts the new value at index k with x equal to k, then removes the old point that was
            // pushed to k + 1, so the point is replaced in place.
            series.add(k, k, stacked);
            series.remove(k + 1);
          }
        }
      }
      for (TrafficStats2 entry: statsList) {
        seriesList.add((XYSeries)entry.tag);
      }
    }
    return seriesList;
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Fields marked @Inject are null until this runs, so nothing above may touch them before
    // onActivityCreated.
    CacheEngineComponent component = (CacheEngineComponent)CacheHolder.INSTANCE.getCache(getActivity().getApplicationContext()).load();
    component.inject(this);
    FragmentActivity activity = getActivity();
    try
    {
      this.listener = (StatisticsItemClickListener)activity;
    }
    catch (ClassCastException e)
    {
      // Fails fast with a readable message when the host activity cannot receive item clicks.
      throw new ClassCastException(activity.toString() + " must implement OnStatisticsFragmentItemClickListener");
    }
    context = activity;
    
    TrafficDao iTrafficDao = dataStore.getTrafficDao();
    TrafficDao iAppTrafficDao = dataStore.getMonthlyTrafficDao();
    FileDao iFileStatsDao = dataStore.getFileDao();
    AccountDao iAccountDao = dataStore.getAccountDao();
    ResponseHashStore schema = dataStore.getResponseHashStore();
    CacheStore cacheStore = dataManager.getStore();
    DirectoryReaderFactory dirReaderFactory = new DirectoryReaderFactory();
    PreferencesStore preferencesStore = null;
    AccountManager accountManager = null;
    try
    {
      // If either lookup throws a RuntimeException, the reporter is still built: accountManager is
      // null, and preferencesStore is null only when the first call threw.
      preferencesStore = preferences.getPreferencesManager();
      accountManager = preferences.getAccountManager();

    }
    catch (RuntimeException e)
    {
      accountManager = null;
    }
    boolean isShowAmountSaved = settings.getBoolean(PreferenceKey.UI_SHOW_SAVERS);
    AbstractStatsCollector reporter = new CacheStatsReporter(iTrafficDao, iAppTrafficDao, iFileStatsDao, iAccountDao, schema, cacheStore,
      preferencesStore, accountManager, dirReaderFactory, settings, getActivity(), statsSource, isShowAmountSaved);
    
    // These entries decide which panel to show; LoadStatsTask later reuses them unless they are
    // null.
    entries = fetchEntries(reporter);
    if (totalSaved(isShowAmountSaved) > 0L)
    {
      showEmptyState = false;
      
      // The view already exists by this point in the lifecycle, so passing null makes
      // bindEmptyState use getView().
      bindEmptyState(null);
    }
  }
  
  /**
   * Keeps entries with a positive amount, using the same byte choice as totalSaved, and a
   * non-empty modelName. The size check runs after each add, so at most 101 entries are returned.
   */
  protected final List<TrafficStats2> filterEntries(List<TrafficStats2> list)
  {
    ArrayList<TrafficStats2> filtered = new ArrayList<TrafficStats2>();
    Iterator<TrafficStats2> iterator = list.iterator();
    while (iterator.hasNext())
    {
      TrafficStats2 entry = iterator.next();
      long amount;
      if (settings.getBoolean(PreferenceKey.UI_SHOW_SAVERS)) {
        amount = entry.totalBytes();
      } else
        amount = entry.downloadedBytes;
      if ((amount > 0L) && (!entry.modelName.equalsIgnoreCase(""))) {
        filtered.add(entry);
      }
      if (filtered.size() > 100) {
        break;
      }
    }
    return filtered;
  }
  
  /**
   * Runs the slow store reads off the UI thread and then publishes the results to the views in
   * onPostExecute.
   */
  public final class LoadStatsTask
          extends AsyncTask<Context, Integer, Void>
  {
    public LoadStatsTask() {}
    
    @Override
    protected final Void doInBackground(Context... contexts)
    {
      TrafficDao iTrafficDao = dataStore.getTrafficDao();
      TrafficDao iAppTrafficDao = dataStore.getMonthlyTrafficDao();
      FileDao iFileStatsDao = dataStore.getFileDao();
      AccountDao iAccountDao = dataStore.getAccountDao();
      ResponseHashStore schema = dataStore.getResponseHashStore();
      CacheStore cacheStore = dataManager.getStore();
      DirectoryReaderFactory dirReaderFactory = new DirectoryReaderFactory();
      
      PreferencesStore preferencesStore = null;
      AccountManager accountManager = null;
      try
      {
        preferencesStore = preferences.getPreferencesManager();
        accountManager = preferences.getAccountManager();
      }
      catch (RuntimeException e)
      {
        accountManager = null;
      }
      // Builds the reporter with the constructor that takes no savings flag.
      CacheStatsReporter reporter = new CacheStatsReporter(iTrafficDao, iAppTrafficDao, iFileStatsDao, iAccountDao, schema, cacheStore,
        preferencesStore, accountManager, dirReaderFactory, settings, getActivity(), statsSource);
      
      // Refetches only when onActivityCreated left no entries, so the list and total normally keep
      // the entries used to pick the panel.
      if (entries == null) {
        entries = fetchEntries(reporter);
      }
      chartSeries = buildSeries(reporter);
      return null;
    }
    
    @Override
    protected final void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      boolean showSaved = settings.getBoolean(PreferenceKey.UI_SHOW_SAVERS);
      // The adapter is rebuilt on every resume so it reflects the current entries and savings
      // setting.
      adapter = null;
      listView.setAdapter(null);
      adapter = new TopSaversAdapter(context, settings, entries, chartColors, showSaved);
      listView.setAdapter(adapter);
      
      // The label follows the same setting as the sum: total bytes with " SAVED", otherwise
      // downloaded bytes with " USED".
      totalText.setText(CacheFrontActivity.readableBytes(totalSaved(showSaved), new DecimalFormat("0.00"), true) + (showSaved ? " SAVED" : " USED"));
      
      drawChart();
    }
  }
  
  /**
   * Orders entries by the last y value of their series tags, largest first, so buildSeries stacks
   * from the largest entry down.
   */
  final class LastValueComparator
    implements Comparator<TrafficStats2>
  {

    LastValueComparator() {}
    
    @Override
    public final int compare(TrafficStats2 first, TrafficStats2 second)
    {
      XYSeries firstSeries = (XYSeries)first.tag;
      XYSeries secondSeries = (XYSeries)second.tag;
      int k = firstSeries.getItemCount() - 1;
      double d = firstSeries.getY(k);
      k = secondSeries.getItemCount() - 1;
      return(int) (secondSeries.getY(k) - d);
    }
  }
  
  /**
   * Passed with every item click so the host can tell which view of the data the item came from.
   */
  protected abstract Object getSelectionKey();
  
  public static abstract interface StatisticsItemClickListener
  {
    public abstract void onStatisticsFragmentItemClick(Serializable item, Object selectionKey);
  }
}
