/*
 * Reports events through ReportDispatcher, passing the code, name and parameters unchanged and
 * returning its success flag.
 */
package com.tencent.gcloud.httpdns.base.report;

import java.util.Map;

final class CustomReporter extends AbstractReporter {

    private final static String reporterName = "c";

    @Override
    boolean doReport(int eventCode, String eventName, Map<String, String> params) {
        return ReportDispatcher.dispatch(eventCode, eventName, params);
    }

    @Override
    public String getName() {
        return reporterName;
    }
}
