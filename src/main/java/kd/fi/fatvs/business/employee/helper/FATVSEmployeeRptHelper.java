package kd.fi.fatvs.business.employee.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 数字员工列表报表的数据集构建。
 */
public final class FATVSEmployeeRptHelper {

    private FATVSEmployeeRptHelper() {
    }

    /** 员工分配技能数的最大值。 */
    public static int getMaxSkillCnt(ORM orm, DataSet empDataSet) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 员工及其运行数据合计（totalcount、peoplework、savemoney）。 */
    public static DataSet statisticsSkillRuntimeDataSet(ORM orm, DataSet empDataSet, QFilter runtimeDataFilter) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 每名员工一行：empid、skillimg1..N、skillname1..N。 */
    public static DataSet buildSkillDataSet(ORM orm, int maxSkillCnt) {
        throw new UnsupportedOperationException("TODO");
    }
}
