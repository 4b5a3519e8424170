package com.velledex.core;

import java.util.concurrent.TimeUnit;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Simple interface to help detect execution spinning caused by busy-loops, tight loops, or bugs.
 */
public class SpinDetector {
	private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SpinDetector.class.getSimpleName());

	// Default minimum interval between calls, in nanoseconds.
	private static final long DEFAULT_MIN_INTERVAL_NANOS = TimeUnit.MICROSECONDS.toNanos(500);

	// Spin detection metrics
	private final String name;
	private final long maxSpins;
	private final long windowMillis;
	private final long cooldownMillis;
	private final long minIntervalNanos;

	// Spin detection ephemeral state.
	private long lastCallNanos;
	/**
	 * Time of the last counted call, compared against the cooldown.
	 */
	private long lastCallMillis;
	private int spinCount;
	private long windowStartMillis;

	/**
	 * @param name   Name of method or other element being monitored.
	 * @param maxSpins   Maximum number of calls per time period (windowMillis) allowed.
	 * @param windowMillis   Time period in milliseconds during which at most maxSpin can occur.
	 * @param cooldownMillis   Reset timeout in milliseconds after which call-counting starts over.
	 * @param minIntervalNanos   Minimum spin interval in nanoseconds.
	 */
	private SpinDetector(String name, long maxSpins, long windowMillis, long cooldownMillis, long minIntervalNanos) {
		this.name = name;
		this.maxSpins = maxSpins;
		this.windowMillis = windowMillis;
		this.cooldownMillis = cooldownMillis;
		this.minIntervalNanos = minIntervalNanos;
	}

	/**
	 * @param name   Name of method or other element being monitored.
	 * @param maxSpins   Maximum number of calls per time period (windowMillis) allowed.
	 * @param windowMillis   Time period in milliseconds during which at most maxSpin can occur.
	 * @param cooldownMillis   Reset timeout in milliseconds after which call-counting starts over.
	 */
	public SpinDetector(String name, long maxSpins, long windowMillis, long cooldownMillis) {
		this(name, maxSpins, windowMillis, cooldownMillis, DEFAULT_MIN_INTERVAL_NANOS);
	}

	/**
	 * Simplified constructor for common use case (defaults to 200 calls over a 1 second window).
	 *
	 * @param name   Name of method or other element being monitored.
	 */
	public SpinDetector(String name) {
		// Cooldown 0 disables the cooldown reset.
		this(name, 200,1000L,0);
	}

	/**
	 * Check if spin limit is reached.
	 *
	 * @param isForced  If true, no check is made and the counter is reset (returns false).
	 * @param spinCnt  Optional int[1] to return spin count.
	 *
	 * @return True if the spin limit was exceeded within the window, false otherwise.
	 */
	public final boolean isAllowed(boolean isForced, int[] spinCnt) {
		// The return value is the reverse of what the name suggests: it is true only when the
		// count exceeds maxSpins inside the window, which means a spin was detected. Every other
		// path sets it to false.
		boolean isAllowed = true;
		boolean resetCounter;

		// Handle if there was a previous call made
		long nowNanos = 0;
		long durationNanos = 0;
		// On the first call lastCallNanos is still 0, so the duration check passes. lastCallNanos
		// is never assigned in this class, so this always holds.
		if (lastCallNanos > 0) {
			nowNanos = System.nanoTime();
			durationNanos = nowNanos - lastCallNanos;
		}

		// Only count the call if it follows the previous one within the minimum interval
		boolean durationOk = (lastCallNanos == 0 || durationNanos <= minIntervalNanos);
		if (!isForced && durationOk) {
			// Count this call
			spinCount++;

			// Get current time in millis and start the window if needed
			long nowMillis = System.currentTimeMillis();
			// A window start of 0 means no window is open. It is cleared whenever the counter
			// resets.
			if (windowStartMillis == 0) {
				windowStartMillis = nowMillis;
			}

			// Check if this is within the window
			long elapsedMillis = nowMillis - windowStartMillis;
			if (elapsedMillis <= windowMillis) {
				// Possible spin detected, check if spin limit reached
				if (spinCount > maxSpins) {
					resetCounter = true;
					LOG.error("Spin detected {}: count={} time={}<{}", name, spinCount, elapsedMillis, windowMillis);
				} else {
					// Not spinning - yet. If a cooldown is set and has passed since the last call, the count resets
					if (cooldownMillis <= 0 || (nowMillis - lastCallMillis) <= cooldownMillis) {
						// Reset not required
						resetCounter = false;
						// Log warning every 16 calls, possible spin detected
						if ((spinCount & 0xF) == 0) {
							LOG.warn("Spin check {}: count={} time={}<{}", name, spinCount, elapsedMillis, windowMillis);
						} else {
							LOG.debug("Spin check {}: count={} time={}<{}", name, spinCount, elapsedMillis, windowMillis);
						}
					} else {
						// Cooldown period passed - reset
						resetCounter = true;
					}
					isAllowed = false;
				}
			} else {
				isAllowed = false;
				resetCounter = true;
			}
			lastCallMillis = nowMillis;
		} else {
			isAllowed = false;
			resetCounter = true;
		}

		// Return spinCount if requested
		if (spinCnt != null) {
			// The count is written before any reset, so the caller sees the value that triggered
			// the check.
			spinCnt[0] = spinCount;
		}

		// Start a new window
		if (resetCounter) {
			windowStartMillis = 0;
			spinCount = 0;
		}

		return isAllowed;
	}
}
