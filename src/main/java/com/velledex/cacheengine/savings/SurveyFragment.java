/*
 * Runs the survey of a named trial phase inside a WebView. It watches page navigations for the
 * phase's completion URL; when that URL is reached, it records the survey as done, schedules
 * reminders and tells the host through SurveyExitListener. Load errors reload the survey up to
 * three times before the host is told it was not completed. The back key steps back through the
 * WebView's history until the survey is complete or there is no history; after that it asks the
 * user before exiting.
 */
package com.velledex.cacheengine.savings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.vpn.VpnComponent;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.core.TrialScheduler;
import com.velledex.resources.AppResources;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.NotificationOverlayManager;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SurveyFragment
        extends Fragment
{
    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SurveyFragment.class.getSimpleName());
    @Inject
    protected Preferences settings;
    @Inject
    protected NetworkProbe trialConfig;
    @Inject
    protected TrialManager trialManager;
    @Inject
    protected TrialScheduler reminderScheduler;
    private WebView webView;
    /**
     * Must be set by the host before the survey can finish or fail, since every exit path calls
     * it.
     */
    public SurveyExitListener listener;
    private TrialPhaseConfig phaseConfig;
    /**
     * Set once the completion URL is seen; after that, back no longer navigates inside the survey.
     */
    private boolean surveyComplete;
    /**
     * Counts reloads after load errors for the life of this fragment and is never reset.
     */
    private int retryCount = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        logger.warn("Trial: webView onCreateView");
        ((VpnComponent) CacheHolder.INSTANCE.getCache(getActivity().getApplicationContext()).load()).injectBillingActivity(this);

        View view = inflater.inflate(AppResources.Layout.survey_fragment, container, false);

        // The arguments bundle must carry "phase_name"; it selects the phase whose survey is
        // shown.
        String phaseName = getArguments().getString("phase_name");

        TrialPhaseConfig matchedConfig = null;
        // The loop does not stop at a match, so when several phases share the name
        // case-insensitively, the last one wins.
        for (TrialPhaseConfig config : TrialManager.getPhases2()) {
            if (config.getName().equalsIgnoreCase(phaseName)) {
                matchedConfig = config;
            }
        }
        this.phaseConfig = matchedConfig;

        webView = (WebView)view.findViewById(AppResources.Id.survey_web_view);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                SurveyFragment.logger.warn("survey: shouldOverrideUrlLoading: {}", url);
                // Every navigation is checked; only the phase's completion URL ends the survey,
                // and any other URL is just logged.
                if (TrialManager.matchesCompletionUrl(phaseConfig, url))
                {
                    SurveyFragment.logger.warn("survey: complete: {}", url);
                    surveyComplete = true;
                    TrialManager manager = trialManager;
                    TrialPhaseConfig config = phaseConfig;
                    Set<String> completedSurveys = manager.prefs.getStringSet(PreferenceKey.SURVEY_COMPLETED);
                    // The phase reminder is scheduled on every completion, even for a survey that
                    // was already recorded.
                    manager.scheduler.scheduleReminder(config.getSurvey().getReminder());
                    if (config.getSurvey().isSendPROnCompletion()) {
                        manager.sendPr(config.getSurvey().getPrDescription());
                    }
                    // Builds a new set from the stored one plus this phase name and writes it
                    // back, so each name is stored only once.
                    if (!completedSurveys.contains(config.getName())) {
                        HashSet<String> updatedSurveys = new HashSet<>();
                        updatedSurveys.addAll(manager.prefs.getStringSet(PreferenceKey.SURVEY_COMPLETED));
                        updatedSurveys.add(config.getName());
                        manager.prefs.setStringSet(PreferenceKey.SURVEY_COMPLETED, updatedSurveys);
                    }
                    manager.scheduleSurveyReminders();
                    listener.onSurveyExit(true);
                }
                else
                {
                    SurveyFragment.logger.warn("survey: advancing to next survey page: {}", url);
                }
                // Returning false lets the WebView load the URL itself, including the completion
                // page.
                return false;
            }

            @Override
            public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
            {
                SurveyFragment.logger.warn("Survey: onReceivedError: code: {},  url: {}", Integer.valueOf(errorCode), failingUrl);
                // Reloads the survey from its start URL up to three times, then reports an exit
                // without completion. If the URL cannot be built, the error is logged and the host
                // is not told.
                if (SurveyFragment.this.retryCount < 3)
                {
                    try
                    {
                        webView.loadUrl(trialManager.createSurveyUrl(phaseConfig.getSurvey().getUrl()));
                        SurveyFragment.this.retryCount++;
                        return;
                    }
                    catch (WrappedException e)
                    {
                        SurveyFragment.logger.error("Invalid Survey URL", e);
                        return;
                    }
                }
                listener.onSurveyExit(false);
            }

            @Override
            public final void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response)
            {
                SurveyFragment.logger.warn("Survey: onReceivedHttpError: ");
            }

            @Override
            public final void onPageStarted(WebView webView, String url, Bitmap favicon)
            {
                SurveyFragment.logger.warn("Survey: on page started");
            }

            @Override
            public final void onPageFinished(WebView webView, String url)
            {
                SurveyFragment.logger.warn("Survey: on page finished");
            }
        });
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        try
        {
            // createSurveyUrl may throw WrappedException, in which case nothing is loaded and the
            // view is returned blank.
            String surveyUrl = trialManager.createSurveyUrl(phaseConfig.getSurvey().getUrl());

            webView.loadUrl(surveyUrl);

            ReminderConfig reminder = phaseConfig.getSurvey().getReminder();
            // A reminder with a start time of 0 is scheduled for the survey right away.
            if ((reminder != null) && (reminder.getStartAtMillis() == 0L)) {
                this.reminderScheduler.scheduleSurvey(this.phaseConfig.getSurvey());
            }
        }
        catch (WrappedException e)
        {
            logger.error("Invalid Survey URL", e);
        }
        return view;
    }

    public final void handleBackPressed()
    {
        // Steps back through the survey pages while there is history and the survey is not yet
        // complete; otherwise it asks whether to leave.
        if ((this.webView.canGoBack()) && (!this.surveyComplete)) {
            this.webView.goBack();
        }
        else
        {
            NotificationOverlayManager.showDialog(getActivity(), getResources().getString(AppResources.Strings.cancel_survey), null, AppResources.Strings.skip, Integer.valueOf(AppResources.Strings.go_back), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // -1 is DialogInterface.BUTTON_POSITIVE; only that button exits, with
                    // completed set to false, and any button closes the dialog.
                    if (which == -1) {
                        SurveyFragment.this.listener.onSurveyExit(false);
                    }
                    dialog.cancel();
                }
            });
        }
        logger.warn("Survey: back pressed");
    }

    public static abstract interface SurveyExitListener
    {
        /**
         * completed is true only after the completion URL is reached; errors and skipping report
         * false.
         */
        public abstract void onSurveyExit(boolean completed);
    }
}
