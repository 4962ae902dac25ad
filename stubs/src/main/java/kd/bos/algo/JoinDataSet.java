// Stand-in for the platform's kd.bos.algo.JoinDataSet: a pending join of two DataSets (see README).
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
