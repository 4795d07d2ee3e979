/*
 * Counts how often each ResultCode is recorded, treating a never-recorded code as zero.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ResultTracker {
    private final Map<ResultCode, Integer> counts = new HashMap<ResultCode, Integer>();

    public void record(ResultCode code) {
        // Read-then-put: the first record of a code stores 0 + 1 = 1.
        counts.put(code, getCount(code) + 1);
    }

    public int getCount(ResultCode code) {
        Integer count = counts.get(code);
        return count == null ? 0 : count;
    }
}
