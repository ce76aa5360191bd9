// Small stand-in for the machine-learning platform that loads this library (not the platform itself).
package com.norvatia.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a time series, each "timestamp,v1,v2,...". The list is kept as an ArrayList so that it
 * stays appendable, also after it has been written and read back.
 */
public class TimeSeriesData {

    private List<String> list;

    public TimeSeriesData(List<String> list) {
        setList(list);
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = (list == null) ? null : new ArrayList<String>(list);
    }
}
