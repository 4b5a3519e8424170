package com.velledex.network.bandwidth;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.SpeedTier;

import org.junit.Test;

/**
 * The proxy's bandwidth estimate: each transfer's bytes over its duration, in kbps, feed a moving
 * average that decides the speed tier.
 */
public class BandwidthEstimatorTest {

    @Test
    public void transfersMoveTheAverageAndTier() {
        BandwidthEstimator estimator = new BandwidthEstimator(null);
        assertEquals(SpeedTier.UNKNOWN, estimator.getTier());

        // 100000 bytes in one second is 800 kbps.
        estimator.recordSample(100_000, 5_000, 6_000, 100.0, ConnectionType.WIFI);
        assertEquals(800.0, estimator.getAverage(), 0.001);
        assertEquals(SpeedTier.EXCELLENT, estimator.getTier());

        // The second sample weighs 0.525 against 0.475 for the first: 1600 kbps gives 1220.
        estimator.recordSample(200_000, 0, 1_000, 100.0, ConnectionType.CELLULAR);
        assertEquals(1220.0, estimator.getAverage(), 0.001);
        assertEquals(SpeedTier.BLAZING, estimator.getTier());

        estimator.reset();
        assertEquals(-1.0, estimator.getAverage(), 0.0);
        assertEquals(SpeedTier.UNKNOWN, estimator.getTier());
    }

    @Test
    public void slowZeroTimeOrUnboundedSamplesAreLeftOut() {
        BandwidthEstimator estimator = new BandwidthEstimator(null);
        estimator.recordSample(100_000, 0, 1_000, 100.0, ConnectionType.WIFI);
        // 8 kbps is below the 100 kbps lower bound.
        estimator.recordSample(1_000, 0, 1_000, 100.0, ConnectionType.WIFI);
        // No transfer time, and no lower bound.
        estimator.recordSample(1_000, 1_000, 1_000, 100.0, ConnectionType.WIFI);
        estimator.recordSample(1_000_000, 0, 1_000, 0.0, ConnectionType.WIFI);
        assertEquals(800.0, estimator.getAverage(), 0.001);
    }

    @Test
    public void perTypeSpeedIsBytesOverTheTransferTime() {
        BandwidthEstimator estimator = new BandwidthEstimator(null);
        // 100000 bytes in one second is 800 kbps on each type, whenever the sample arrives.
        estimator.recordSample(100_000, 5_000, 6_000, 100.0, ConnectionType.WIFI);
        estimator.recordSample(100_000, 0, 1_000, 100.0, ConnectionType.CELLULAR);
        assertEquals(800.0, estimator.getSpeed(ConnectionType.WIFI), 0.001);
        assertEquals(800.0, estimator.getSpeed(ConnectionType.CELLULAR), 0.001);
    }
}
