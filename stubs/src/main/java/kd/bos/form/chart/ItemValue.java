// Stand-in for the platform's kd.bos.form.chart.ItemValue: a named value of a chart series (see README).
package kd.bos.form.chart;

import java.math.BigDecimal;

public class ItemValue {
    private final String name;
    private final BigDecimal value;

    public ItemValue(String name, BigDecimal value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
