/*
 * Reports events by passing the name and parameters to BeaconUserActionCaller as a real-time
 * action, ignoring the event code.
 */
package com.tencent.gcloud.httpdns.base.report;

import java.util.Map;

final class BeaconReporter extends AbstractReporter {

    private final static String reporterName = "b";

    @Override
    boolean doReport(int eventCode, String eventName, Map<String, String> params) {
        return BeaconUserActionCaller.reportUserAction(eventName, true, 0, -1, params, true);
    }

    @Override
    public String getName() {
        return reporterName;
    }
}
