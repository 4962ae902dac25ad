// Stand-in for the platform's kd.bos.form.chart.GaugeChart: a gauge chart control; its series are printed when bound (see README).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import standin.Host;

public class GaugeChart extends Control {
    private final List<GaugeSeries> series = new ArrayList<>();

    public void clearData() {
        series.clear();
    }

    public GaugeSeries createGaugeSeries(String name) {
        GaugeSeries gaugeSeries = new GaugeSeries(name);
        series.add(gaugeSeries);
        return gaugeSeries;
    }

    /** Sends the series to the client; the context is unused here. */
    public void bindData(Object bindingContext) {
        series.forEach(s -> Host.print("[chart " + key + "] " + s));
    }
}
