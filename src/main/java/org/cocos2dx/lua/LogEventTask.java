/*
 * Sends one Adjust event, with optional revenue in USD, when run.
 */
package org.cocos2dx.lua;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Tracks one Adjust event; an empty revenue tracks the event without revenue.
 */
public class LogEventTask implements Runnable {
    private final String eventToken;
    private final String revenue;

    public LogEventTask(String eventToken, String revenue) {
        this.eventToken = eventToken;
        this.revenue = revenue;
    }

    @Override
    public void run() {
        AdjustEvent event = new AdjustEvent(eventToken);
        // Revenue must parse as a double, e.g. "0.99"; other text throws NumberFormatException
        // from run, and the event isn't tracked.
        if (!TextUtils.isEmpty(revenue)) {
            event.setRevenue(Double.parseDouble(revenue), "USD");
        }
        Adjust.trackEvent(event);
    }
}
