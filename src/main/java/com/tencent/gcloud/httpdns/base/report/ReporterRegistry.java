/*
 * Maps mask bits to reporter instances created once at class load: bit 1 selects BeaconReporter
 * and bit 2 selects CustomReporter.
 */
package com.tencent.gcloud.httpdns.base.report;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * reporter registry
 */
final class ReporterRegistry {

    private final static int[] reporterIds = new int[]{1, 2};

    private final static SparseArray<IReporter> reporters = new SparseArray<>(2);

    static {
        reporters.put(1, new BeaconReporter());
        reporters.put(2, new CustomReporter());
    }

    /**
     * Each id is tested against the mask; for example, mask 3 returns both reporters in id order
     * and mask 0 returns the immutable empty list.
     */
    public static List<IReporter> getReporters(int mask) {
        List<IReporter> reporters = null;
        for (int id : reporterIds) {
            if ((id & mask) != 0) {
                if (reporters == null) {
                    reporters = new ArrayList<>();
                }
                reporters.add(ReporterRegistry.reporters.get(id));
            }
        }

        return reporters == null ? Collections.<IReporter>emptyList() : reporters;
    }
}
