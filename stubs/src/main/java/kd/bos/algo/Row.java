// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet (see README).
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    String getString(int index);

    Long getLong(int index);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(int index);
}
