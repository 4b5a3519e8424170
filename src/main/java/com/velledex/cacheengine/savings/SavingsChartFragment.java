/*
 * Shows a traffic-savings summary for one TrafficStats2 record: a doughnut of saved versus total
 * bytes with text totals, and a bar chart of saved bytes per time interval. The record arrives
 * through the fragment arguments in onCreateView, and dependencies are injected in
 * onActivityCreated. Every onResume redraws the doughnut and starts the subclass's load task.
 * renderChart builds the bar chart from savingsData and labels, so both must be set before it
 * runs; the gather methods return per-interval sums from the traffic DAOs in a form that fits
 * savingsData. Views from an earlier pass are removed before new ones are added, so repeated
 * resumes do not stack charts.
 */
package com.velledex.cacheengine.savings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.CacheStatsReporter;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TrafficStats2;
import com.velledex.cache4.CacheAllocator;
import com.velledex.resources.AppResources;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;

/**
 * Subclasses decide the number of bars, the period wording and the background load; every
 * lifecycle method here is final.
 */
public abstract class SavingsChartFragment extends Fragment {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(SavingsChartFragment.class.getSimpleName());

    /**
     * Set only in onCreateView from the "ACCTDOMAIN" argument; onResume and getTotalBytes read it
     * without a null check.
     */
    protected TrafficStats2 acctDomain;

    private RelativeLayout doughnutParent;
    private TextView totalSavedText;
    private TextView totalUsedText;
    private TextView percentageSavingsText;

    /**
     * Both chart views are kept so that the next pass can remove the old view from its parent
     * before adding a new one.
     */
    private GraphicalView doughnutView;
    private GraphicalView chartView;

    private LinearLayout chartParent;

    private TextView mbsSavedText;

    /**
     * Read by renderChart for the bar values and the Y-axis scale, so it must be non-null and
     * filled before renderChart is called.
     */
    protected XYSeries savingsData;

    /**
     * Cached in onAttach and cleared in onDetach; getContext falls back to getActivity() while it
     * is null.
     */
    private Context context;

    /**
     * All injected fields stay null until onActivityCreated runs the component injection, which
     * comes after onCreateView, so onCreateView must not use them.
     */
    @Inject
    protected CacheStoreProvider2 dataManager;
    @Inject
    protected StoreFactory dataSource;
    @Inject
    protected StorageManager cacheManager;
    @Inject
    protected Preferences preferences;
    @Inject
    protected CacheAllocator settings;
    /**
     * One X-axis text label per bar index, read by renderChart; labels[i] names the bar drawn at x
     * = i.
     */
    protected String[] labels;


    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loaded component is cast before injecting this fragment's fields; the cast fails if
        // the holder returns another type.
        CacheEngineComponent cache =
            (CacheEngineComponent) CacheHolder.INSTANCE.getCache(
                    getActivity().getApplicationContext()).load();

        cache.inject(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // Missing arguments or a missing "ACCTDOMAIN" entry fail here, before any view is
        // inflated, because every later step reads acctDomain.
        if (bundle == null) {
            throw new NullPointerException("Bundle must pass an AcctDomain object");
        }
        acctDomain = (TrafficStats2) bundle.getSerializable("ACCTDOMAIN");
        if (acctDomain == null) {
            throw new NullPointerException("AcctDomain object must not be null");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view =
            inflater.inflate(AppResources.Layout.savings_fragment, container, false);

        totalSavedText = view.findViewById(AppResources.Id.total_saved);
        totalUsedText = view.findViewById(AppResources.Id.total_used);
        percentageSavingsText = view.findViewById(AppResources.Id.percentage_savings);
        doughnutParent = view.findViewById(AppResources.Id.doughnut_parent);
        chartParent = view.findViewById(AppResources.Id.chart_parent);
        mbsSavedText = view.findViewById(AppResources.Id.mbs_saved);

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

        totalSavedText.setText(CacheFrontActivity.readableBytes(acctDomain.totalBytes(),
            new DecimalFormat("0.00"), true));

        // Used bytes are total traffic minus saved bytes. If the savings exceed the total, for
        // example a total of 1,000 and 1,200 saved giving -200, the warning is logged and the full
        // 1,000 is shown instead of a negative amount.
        long totalUsed = getTotalBytes() - acctDomain.totalBytes();

        if (totalUsed < 0) {
            LOGGER.warn("Total used < 0. totalBytes: " + getTotalBytes() +
                    ", totalSavings: " + acctDomain.totalBytes());
            totalUsed = getTotalBytes();
        }
        totalUsedText.setText(CacheFrontActivity.readableBytes(totalUsed,
                new DecimalFormat("0.00"), true));

        // The doughnut is display-only: pan, zoom, labels, legend and clicks are all off, and it
        // starts drawing at 270 degrees.
        final DefaultRenderer saversRenderer = new DefaultRenderer();
        saversRenderer.setScale(1.1f);
        saversRenderer.setPanEnabled(false);
        saversRenderer.setZoomEnabled(false);
        saversRenderer.setShowLabels(false);
        saversRenderer.setShowLegend(false);
        saversRenderer.setStartAngle(270);

        // Renderer order matches the value order below: the first colour paints the savings share,
        // the second the remaining share.
        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
        r.setColor(Color.parseColor("#07b595"));
        saversRenderer.addSeriesRenderer(r);

        r = new SimpleSeriesRenderer();
        r.setColor(Color.parseColor("#bee4d9"));
        saversRenderer.addSeriesRenderer(r);

        final MultipleCategorySeries series = new MultipleCategorySeries("TEST");
        // Example: 250 saved of 1,000 total gives 25.0, so the values are {25.0, 75.0}. With a
        // total of 0 the division yields NaN or infinity, so the check below resets the share to
        // 0.
        double percentSavings = ((double) acctDomain.totalBytes()) * 100.0 /
                ((double) getTotalBytes());
        if (getTotalBytes() == 0.0) {
            percentSavings = 0.0;
        }
        final double[] values = { percentSavings, 100.0 - percentSavings };
        final String[] titles = new String[] { "savings", "total" };
        series.add("Savings", titles, values);

        final FragmentActivity activity = getActivity();
        saversRenderer.setClickEnabled(false);

        // The series holds two values and two renderers were added above, so this check passes as
        // long as that pairing is kept.
        if (!ChartFactory.checkParameters(series)) {
            throw new IllegalArgumentException("Titles and values should be not null " +
                    "and the dataset number of items should be equal to the number of series " +
                    "renderers");
        }
        DoughnutChart chart = new DoughnutChart(series, saversRenderer);

        // The doughnut from an earlier pass is removed before a new one is created.
        if (doughnutView != null) {
            doughnutParent.removeView(doughnutView);
        }
        doughnutView = new GraphicalView(activity, chart);
        doughnutView.setFadingEdgeLength(50);

        percentageSavingsText.setText(CacheFrontActivity.readableBytes(percentSavings,
                new DecimalFormat("0.0"), false) + "%");
        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 puts the doughnut first among the parent's children, so the parent's existing
        // children are drawn on top of it.
        doughnutParent.addView(doughnutView, 0, layoutParams);

        // A new task is created on every resume because an AsyncTask instance can execute only
        // once; the activity is passed as its single parameter.
        final AsyncTask<Context, Void, Void> loadTask = createLoadTask();
        loadTask.execute(getActivity());
    }

    /**
     * Swaps a newly built bar chart into chartParent; savingsData and labels must be set, and
     * getContext must return a non-null context, when this runs.
     */
    protected final void renderChart() {
        final XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        SimpleSeriesRenderer barRenderer = new XYSeriesRenderer();
        barRenderer.setColor(Color.parseColor("#a5cf4e"));
        renderer.addSeriesRenderer(barRenderer);

        renderer.setBarSpacing(5.0);

        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.argb(0, 255, 255, 255));

        // The X range runs from -1 to getBarCount(), leaving one unit of space on each side of the
        // bars drawn at x = 0 through getBarCount() - 1.
        renderer.setXAxisMin(-1.0, 0);
        renderer.setXAxisMax(getBarCount(), 0);

        renderer.setShowGrid(false);
        // Zero automatic labels on both axes, so only the text labels added below appear.
        renderer.setXLabels(0);
        renderer.setXLabels(0);
        renderer.setYLabels(0);
        renderer.setYLabels(0);
        renderer.setShowLegend(false);
        renderer.setPanEnabled(false);

        renderer.setMargins(new int[]{40, 60, 10, 30});

        renderer.setXLabelsPadding(0);
        renderer.setBarWidth(80.0f);
        renderer.setYLabelsPadding(0);

        renderer.setAxesColor(Color.parseColor("#C0C0C0"));
        renderer.setMarginsColor(Color.WHITE);
        renderer.setShowAxes(true);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        // The Y axis is stretched 5% above the tallest bar; for example, a maximum of 2,000 gives
        // an axis top of 2,100.
        renderer.setYAxisMax(savingsData.getMaxY() + 0.05 * savingsData.getMaxY(), 0);

        // The unit is picked from the largest value. A unit containing "BYTES" is used as is, and
        // any other unit gets a plural "s" before the period wording.
        String units = CacheFrontActivity.getUnits((long) savingsData.getMaxY());
        if (units.contains("BYTES")) {
            mbsSavedText.setText(units + " saved " + getPeriodLabel());
        } else {
            mbsSavedText.setText(units + "s saved " + getPeriodLabel());
        }

        renderer.setFitLegend(true);
        renderer.setInScroll(true);
        renderer.setPointSize(10.0f);
        renderer.setShowTickMarks(true);
        // 18sp is converted to pixels for this display's metrics and then halved.
        renderer.setLabelsTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 18,
                getContext().getResources().getDisplayMetrics()) / 2);

        for (int i1 = 0; i1 < labels.length; i1++) {
            renderer.addXTextLabel(i1, labels[i1]);
        }

        // There are only three Y labels: zero, half the axis top and the axis top; the latter two
        // are formatted by readableBytes with two decimals.
        renderer.addYTextLabel(0.0, "0");
        renderer.addYTextLabel(renderer.getYAxisMax() / 2,
            String.valueOf(
                CacheFrontActivity.readableBytes(
                    renderer.getYAxisMax(), renderer.getYAxisMax() / 2, new DecimalFormat("0.00"), false)));
        renderer.addYTextLabel(renderer.getYAxisMax(),
            String.valueOf(
                CacheFrontActivity.readableBytes(
                    renderer.getYAxisMax(), new DecimalFormat("0.00"), false)));

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(savingsData);
        Context context = getContext();
        ChartFactory.checkParameters(dataset, renderer);
        BarChart bar = new BarChart(dataset, renderer, BarChart.Type.DEFAULT);

        // Any chart from an earlier pass is removed before the new one is added.
        if (chartView != null) {
            chartParent.removeView(chartView);
        }
        chartView = new GraphicalView(context, bar);
        chartParent.addView(chartView);
    }

    /**
     * Number of bars; renderChart uses it as the X-axis maximum.
     */
    protected abstract int getBarCount();

    private long getTotalBytes() {
        // Total traffic is downloaded plus pending plus sent bytes; onResume divides the savings
        // by it.
        return acctDomain.downloadedBytes + acctDomain.pendingBytes() + acctDomain.sentBytes;
    }

    @Override
    public final Context getContext() {
        if (context == null) {
            context = getActivity();
        }
        return context;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public final void onDetach() {
        // Clearing the cached context on detach keeps the fragment from holding on to the activity
        // it left.
        context = null;
        super.onDetach();
    }

    /**
     * Sums the saved bytes of every entry between consecutive range boundaries into one bar each.
     */
    protected final XYSeries gatherMonthlyTopSavers(TrafficStats2 acctDomain2) {
        // The preference picks the query: per site through referer and source (model name plus app
        // version), or by stat source (app version only).
        final boolean groupBySite = preferences.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING);

        // Eight boundaries, taken from offsetDate with offsets -7 to -1 in its fourth offset
        // argument followed by the current time, form seven consecutive intervals; interval i
        // spans ranges[i] to ranges[i+1] and becomes bar i.
        final List<Long> ranges = new ArrayList<>();

        ranges.add(0,
            DomainUtils.offsetDate(
                null, null, null, -7, 0, 0, 0, 0));
        ranges.add(1,
            DomainUtils.offsetDate(
                null, null, null, -6, 0, 0, 0, 0));
        ranges.add(2,
            DomainUtils.offsetDate(
                null, null, null, -5, 0, 0, 0, 0));
        ranges.add(3,
            DomainUtils.offsetDate(
                null, null, null, -4, 0, 0, 0, 0));
        ranges.add(4,
            DomainUtils.offsetDate(
                null, null, null, -3, 0, 0, 0, 0));
        ranges.add(5,
            DomainUtils.offsetDate(
                null, null, null, -2, 0, 0, 0, 0));
        ranges.add(6,
            DomainUtils.offsetDate(
                null, null, null, -1, 0, 0, 0, 0));
        ranges.add(7, System.currentTimeMillis());

        // The series is created for the model name with ranges.size() as its size argument.
        final XYSeries series =
            CacheStatsReporter.createSeries(acctDomain2.modelName, ranges.size());
        try {
            final TrafficDao dao = dataSource.getTrafficDao();

            dao.open();

            // The loop stops at size() - 1 because each iteration reads both ends of an interval.
            for (int i = 0; i < ranges.size() - 1; i++) {

                List<CacheUsageView> sitePlusAps = new ArrayList<>();

                if (groupBySite) {
                    sitePlusAps = dao.findByRefererAndSourceBetween(
                        acctDomain2.modelName, acctDomain2.appVersion,
                        ranges.get(i),
                        ranges.get(i + 1));
                } else {
                    sitePlusAps = dao.findByStatSourceBetween(
                        acctDomain2.appVersion,
                        ranges.get(i),
                        ranges.get(i + 1));
                }

                Iterator<CacheUsageView> iterator = sitePlusAps.iterator();

                while (iterator.hasNext()) {
                    final CacheUsageView site = iterator.next();
                    // add inserts the updated point at index i and shifts the previous point to i
                    // + 1, which remove then drops. Each interval therefore keeps one point whose
                    // Y grows by each entry's video savings: rows saving 100 and then 50 take bar
                    // i from y to y + 100 to y + 150. This needs a point already present at index
                    // i.
                    series.add(i, i,
                        series.getY(i) + (double) site.getVideoSavings());
                    series.remove(i + 1);
                }
            }
        } catch (SQLException exception) {
            // On a query failure the error is logged, and the series is returned holding whatever
            // intervals were summed so far.
            LOGGER.error("Gather monthly top savers error", exception);
        }
        return series;
    }


    /**
     * Same summation as gatherMonthlyTopSavers, but over five boundaries built from the third
     * offsetDate argument (-4 to -1) plus now, so it yields four bars.
     */
    public final XYSeries gatherMonthlyTopSaversBasic(TrafficStats2 acctDomain2) {
        final boolean groupBySite = preferences.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING);

        final List<Long> ranges = new ArrayList<>();

        ranges.add(0,
            DomainUtils.offsetDate(
                null, null, -4, null, 0, 0, 0, 0));

        ranges.add(1,
            DomainUtils.offsetDate(
                null, null, -3, null, 0, 0, 0, 0));
        ranges.add(2,
            DomainUtils.offsetDate(
                null, null, -2, null, 0, 0, 0, 0));
        ranges.add(3,
            DomainUtils.offsetDate(
                null, null, -1, null, 0, 0, 0, 0));

        ranges.add(4, System.currentTimeMillis());

        final XYSeries series =
            CacheStatsReporter.createSeries(acctDomain2.modelName, ranges.size());
        try {
            final TrafficDao dao = dataSource.getTrafficDao();

            dao.open();

            for (int i = 0; i < ranges.size() - 1; i++) {

                List<CacheUsageView> sitePlusAps = new ArrayList<>();

                if (groupBySite) {
                    sitePlusAps = dao.findByRefererAndSourceBetween(
                        acctDomain2.modelName, acctDomain2.appVersion,
                        ranges.get(i),
                        ranges.get(i + 1));
                } else {
                    sitePlusAps = dao.findByStatSourceBetween(
                        acctDomain2.appVersion,
                        ranges.get(i),
                        ranges.get(i + 1));
                }

                Iterator<CacheUsageView> iterator = sitePlusAps.iterator();

                while (iterator.hasNext()) {
                    final CacheUsageView site = iterator.next();
                    series.add(i, i,
                        series.getY(i) + (double) site.getVideoSavings());
                    series.remove(i + 1);
                }
            }
        } catch (SQLException exception) {
            LOGGER.error("Gather monthly top savers error", exception);
        }
        return series;
    }

    /**
     * Like the other gather methods, but adds up the entries of both DAOs for each range.
     */
    public final XYSeries gatherMonthlyTopSaversBoth(TrafficStats2 acctDomain2) {
        final boolean groupBySite = preferences.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING);
        final List<Long> ranges = new ArrayList<>();
        // Here the offsets -4 to -1 go in the second offsetDate argument; with the current time
        // added, they give four intervals.
        ranges.add(0, DomainUtils.offsetDate(null, -4, null, null, 0, 0, 0, 0));
        ranges.add(1, DomainUtils.offsetDate(null, -3, null, null, 0, 0, 0, 0));
        ranges.add(2, DomainUtils.offsetDate(null, -2, null, null, 0, 0, 0, 0));
        ranges.add(3, DomainUtils.offsetDate(null, -1, null, null, 0, 0, 0, 0));
        ranges.add(4, System.currentTimeMillis());

        final XYSeries series =
            CacheStatsReporter.createSeries(acctDomain2.modelName, ranges.size());
        try {
            final TrafficDao dao1 = dataSource.getTrafficDao();
            // The second DAO comes from getMonthlyTrafficDao; both DAOs are opened before the loop
            // and queried with identical arguments.
            final TrafficDao dao2 = dataSource.getMonthlyTrafficDao();

            dao1.open();
            dao2.open();

            for (int i = 0; i < ranges.size() - 1; i++) {

                List<CacheUsageView> site1;
                List<CacheUsageView> site2;

                if (groupBySite) {
                    site1 = dao1.findByRefererAndSourceBetween(acctDomain2.modelName, acctDomain2.appVersion,
                            ranges.get(i), ranges.get(i + 1));
                    site2 = dao2.findByRefererAndSourceBetween(acctDomain2.modelName, acctDomain2.appVersion,
                            ranges.get(i), ranges.get(i + 1));
                } else {
                    site1 = dao1.findByStatSourceBetween(acctDomain2.appVersion, ranges.get(i), ranges.get(i + 1));
                    site2 = dao2.findByStatSourceBetween(acctDomain2.appVersion, ranges.get(i), ranges.get(i + 1));
                }

                Iterator<CacheUsageView> iterator = site1.iterator();

                while (iterator.hasNext()) {
                    final CacheUsageView site = iterator.next();
                    series.add(i, i,
                            series.getY(i) + ((double) site.getVideoSavings()));
                    series.remove(i + 1);
                }

                // Entries from the second DAO are added onto the same bar i, so one bar holds the
                // sum of both sources for that interval.
                Iterator<CacheUsageView> it = site2.iterator();

                while (it.hasNext()) {
                    final CacheUsageView site = it.next();
                    series.add(i, i,
                            series.getY(i) + ((double) site.getVideoSavings()));
                    series.remove(i + 1);
                }
            }
        } catch (SQLException exception) {
            LOGGER.error("Gather monthly top savers error", exception);
        }
        return series;
    }

    /**
     * Text appended after "saved" in the chart caption.
     */
    protected abstract String getPeriodLabel();

    /**
     * Supplies the background work started on each onResume; the task receives the activity as its
     * Context parameter.
     */
    protected abstract AsyncTask<Context, Void, Void> createLoadTask();
}
