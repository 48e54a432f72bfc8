/*
 * Keeps a queue of click and impression analytics that have not been sent yet, mirrored in shared
 * preferences so it survives restarts. The queue loads lazily on the first getUnsentStats call.
 * addUnsentStat and removeUnsentStats call getUnsentStats first so the queue exists, then change
 * it and rewrite both stored strings. Each type is stored as entries joined by ':', each made of
 * five fields joined by ';'.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class TapdaqStatData {

    /**
     * Null until the first load; after that it is the only source written back to storage.
     */
    private ConcurrentLinkedQueue<AnalyticsData> unsentStats;
    private TapdaqHelper helper = new TapdaqHelper();

    private enum AnalyticsType {
        CLICK(ClickData.class),
        IMPRESSION(ImpressionData.class);

        private Class analyticsClass;

        AnalyticsType(Class analyticsClass) {
            this.analyticsClass = analyticsClass;
        }

        Class getAnalyticsClass() {
            return analyticsClass;
        }
    }

    private void addData(String serializedDataString, AnalyticsType analyticsType) {
        // Field 2 is stored as the text "null" when absent and is turned back into null here. Each
        // entry needs five fields and a creative type that names an enum constant, or valueOf
        // throws.
        if (serializedDataString != null && !serializedDataString.isEmpty()) {
            String dataEntries[] = serializedDataString.split(":");

            for (String dataEntry : dataEntries) {
                String[] properties = dataEntry.split(";");

                if (analyticsType == AnalyticsType.IMPRESSION) {
                    ImpressionData impressionData = new ImpressionData(
                            properties[0],
                            properties[1],
                            properties[2].equals("null") ? null : properties[2],
                            properties[3],
                            CreativeType.valueOf(properties[4]));

                    unsentStats.add(impressionData);
                } else if (analyticsType == AnalyticsType.CLICK) {
                    ClickData clickData = new ClickData(
                            properties[0],
                            properties[1],
                            properties[2].equals("null") ? null : properties[2],
                            properties[3],
                            CreativeType.valueOf(properties[4]));

                    unsentStats.add(clickData);
                } else {
                    Log.e("TAPDAQ", "Something weird is going on... I don't recognize the analytics type.");
                }

            }
        }
    }

    private String dataToString(AnalyticsType analyticsType) {
        StringBuilder buffer = new StringBuilder();

        for (AnalyticsData data : unsentStats) {
            // The class must match exactly, so only the two registered classes are ever written
            // out.
            if (analyticsType.getAnalyticsClass() == data.getClass()) {
                // Fields are separated by ';', entries by ':'
                buffer.append(data.getApplicationId());
                buffer.append(";");
                buffer.append(data.getTargetingId());
                buffer.append(";");
                buffer.append(data.getSubscriptionId());
                buffer.append(";");
                buffer.append(data.getCreativeId());
                buffer.append(";");
                buffer.append(data.getCreativeType());
                buffer.append(":");
            }
        }

        // Drops the ':' left after the last entry; an empty queue gives an empty string.
        if (buffer.length() != 0) {
            buffer.deleteCharAt(buffer.lastIndexOf(":"));
        }

        return buffer.toString();
    }

    private void updateSharedPreferences(Context context) {
        SharedPreferences.Editor editor = helper.getSharedPreferences(context).edit();
        // Both keys are rebuilt from the whole queue on every update.
        editor.putString("unsentClickData", dataToString(AnalyticsType.CLICK));
        editor.putString("unsentImpressionData", dataToString(AnalyticsType.IMPRESSION));
        editor.apply();
    }

    ConcurrentLinkedQueue<AnalyticsData> getUnsentStats(Context context) {
        if (unsentStats == null) {
            unsentStats = new ConcurrentLinkedQueue<>();

            SharedPreferences sharedPreferences = helper.getSharedPreferences(context);

            // Impressions load before clicks, so stored impressions sit ahead of stored clicks in
            // the queue.
            addData(sharedPreferences.getString("unsentImpressionData", null), AnalyticsType.IMPRESSION);
            addData(sharedPreferences.getString("unsentClickData", null), AnalyticsType.CLICK);
        }
        return unsentStats;
    }

    void removeUnsentStats(List<AnalyticsData> previouslyUnsentStats, Context context) {
        getUnsentStats(context);

        // removeAll matches entries using AnalyticsData equals.
        unsentStats.removeAll(previouslyUnsentStats);
        updateSharedPreferences(context);
    }

    void addUnsentStat(AnalyticsData analyticsData, Context context) {
        getUnsentStats(context);
        unsentStats.add(analyticsData);
        updateSharedPreferences(context);
    }

}
