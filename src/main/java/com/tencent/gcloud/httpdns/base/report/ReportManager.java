package com.tencent.gcloud.httpdns.base.report;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.util.List;
import java.util.Map;

public final class ReportManager {

    private ReportManager() {
        // unused
    }

    /**
     * report event to the reporters selected by the mask
     *
     * @param reporterMask bit mask selecting the reporters
     * @param eventCode    event code
     * @param step         step
     * @param data         data to report
     */
    public static void report(int reporterMask, int eventCode, String step, Map<String, String> data) {
        // get reporter
        List<IReporter> reporters = ReporterRegistry.getReporters(reporterMask);
        // Mask 3 selects both registered reporters; mask 0 selects none.
        report(reporters, eventCode, step, data);
    }

    // internal
    private static void report(List<IReporter> reporters, int eventCode, String step, Map<String, String> data) {
        // report
        for (IReporter reporter : reporters) {
            // A reporter returning false is only logged, and the remaining reporters still run.
            boolean succeeded = reporter.report(eventCode, step, data);
            if (!succeeded) {
                DnsLog.d("%s report failed", reporter.getName());
            }
        }
    }
}
