/*
 * Top-level trial settings: an enabled flag, an end time with display text, and an array of
 * phases. validate does nothing when the trial is disabled; otherwise it validates each phase in
 * order, and the first exception stops the loop.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

public class TrialConfig implements MoboConfigBase {
    private boolean enabled = false;

    private long endAtMillis = 0;
    private String endDisplayText = "";
    /**
     * Defaults to an empty array, so validate loops zero times on a default instance.
     */
    private TrialPhaseConfig phases[] = new TrialPhaseConfig[0];

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TrialPhaseConfig[] getPhases() {
        return phases;
    }

    public void setPhases(TrialPhaseConfig[] phases) {
        this.phases = phases;
    }

    public long getEndAtMillis() {
        return endAtMillis;
    }

    public void setEndAtMillis(long endAtMillis) {
        this.endAtMillis = endAtMillis;
    }

    public String getEndDisplayText() {
        return endDisplayText;
    }

    public void setEndDisplayText(String endDisplayText) {
        this.endDisplayText = endDisplayText;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (!enabled) {
            return;
        }

        // A null phases array is skipped, but each element is called directly.
        if (this.phases != null) {
            for (TrialPhaseConfig p : this.phases) {
                p.validate();
            }
        }
    }
}
