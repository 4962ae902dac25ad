// Stand-in for the platform's kd.bos.algo.DataSet: an in-memory row set (see README).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    int count(String field, boolean distinct);

    GroupbyDataSet groupBy(String[] keys);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    DataSet orderBy(String[] specs);

    DataSet top(int n);

    DataSet limit(int start, int length);

    DataSet distinct();

    DataSet addField(String expression, String alias);

    DataSet map(MapFunction fn);
}
