// Stand-in for the platform's kd.bos.form.chart.GaugeSeries: the series of a gauge chart: its properties and values (see README).
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class GaugeSeries {
    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private ItemValue[] data = new ItemValue[0];

    public GaugeSeries(String name) {
        this.name = name;
    }

    public void setDetail(Map<String, Object> detail) {
        props.put("detail", detail);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }

    @Override
    public String toString() {
        return "gauge " + name + " " + Arrays.toString(data) + " " + JSON.toJSONString(props);
    }
}
