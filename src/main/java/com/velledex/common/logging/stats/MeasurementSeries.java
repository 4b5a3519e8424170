package com.velledex.common.logging.stats;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Measurements of one stat description, newest first.
 */
public final class MeasurementSeries implements Serializable
{
    public LinkedList<Measurement> measurements = new LinkedList<Measurement>();
    public AbstractStat stat = null;

    public MeasurementSeries()
    {
    }
}
