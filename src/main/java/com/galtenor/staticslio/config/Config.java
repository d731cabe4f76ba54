/*
 * Holds constants shared across the statistics library, here the type code of general statistics.
 */
package com.galtenor.staticslio.config;

public final class Config {
    /**
     * Type of the general statistic ({@link com.galtenor.staticslio.bean.StatisticBean}), also the
     * first field of its upload line.
     */
    public static final int STATISTIC_TYPE = 2000;
}
