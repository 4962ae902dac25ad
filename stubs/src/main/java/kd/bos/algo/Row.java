// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet (see README).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    String getString(int index);

    Long getLong(int index);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(int index);

    Boolean getBoolean(int index);

    Date getDate(int index);
}
