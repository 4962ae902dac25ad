// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: a pending group-by with sums (see README).
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
