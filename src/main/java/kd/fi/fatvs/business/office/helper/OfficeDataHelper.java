/*
 * Provides office figures: the id of this month's star employee, computed from skill runtime data
 * and cached per day in FatvsDistributeCache, and the highest seqshow over all offices.
 */
package kd.fi.fatvs.business.office.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 * 领域（fatvs_office）数据。
 */
public final class OfficeDataHelper {

    /** 本月明星员工的缓存键，按天计算一次 */
    private static final String CACHE_STAR_EMPLOYEE = "star_employee_";

    private OfficeDataHelper() {
    }

    /** 本月明星员工（本月技能运行处理条数最多者）的 id，按天缓存；没有时为 0。 */
    public static Long getStarEmployeeFromCache() {
        Date now = new Date();
        // The key includes yyyyMMdd, so the first call each day computes the value and later calls
        // that day read it from the cache.
        String key = CACHE_STAR_EMPLOYEE + new SimpleDateFormat("yyyyMMdd").format(now);
        String cached = FatvsDistributeCache.get(key);
        if (StringUtils.isNotEmpty(cached)) {
            return Long.valueOf(cached);
        }
        long starId = 0L;
        QFilter filter = new QFilter("employee", ">", 0L).and("begintime", ">=", DateUtils.getFirstMonthDay(now, 0));
        // Sums totalcount per employee for runs starting from DateUtils.getFirstMonthDay(now, 0),
        // highest first. Ties go to the lower employee id, and top(1) keeps one row.
        try (DataSet runData = QueryServiceHelper.queryDataSet(OfficeDataHelper.class.getName() + ".star",
                "fatvs_skill_runtimedata", "employee, totalcount", filter.toArray(), null);
                DataSet top = runData.groupBy(new String[] {"employee"}).sum("totalcount").finish()
                    .orderBy(new String[] {"totalcount desc", "employee"}).top(1)) {
            for (Row row : top) {
                starId = row.getLong("employee");
            }
        }
        // 0 is cached as well, so a day without data is not queried again.
        FatvsDistributeCache.put(key, String.valueOf(starId));
        return starId;
    }

    /** 领域的最大显示顺序（seqshow），无数据为 0。 */
    public static int getMaxSeqShow() {
        // All rows are read sorted descending, and the first one gives the maximum.
        DynamicObjectCollection rows = QueryServiceHelper.query("fatvs_office", "seqshow", null, "seqshow desc");
        return rows.isEmpty() ? 0 : rows.get(0).getInt("seqshow");
    }
}
