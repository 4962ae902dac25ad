/*
 * Reports a digital employee's warnings and daily totals from skill runtime data. queryAlarmList
 * reads the employee's enabled warning rows and gets each one's current value through
 * currentIndexValue. It compares that value with the alarm value through isAlarm and formats the
 * numbers with plain. queryEmployeeDailyData sums the count and people-work of runs that began
 * during the current local day.
 */
package kd.fi.fatvs.business.warn.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fatvs.business.core.dto.interaction.FATVSDailyDTO;
import kd.fi.fatvs.business.core.dto.interaction.FATVSWarnInfoDTO;

/**
 * 数字员工的预警与每日统计。
 */
public final class AlarmMessageHelper {

    private static final String ENTITY_WARNDETAIL = "fatvs_warndetail";

    /**
     * The same runtime data entity that SkillRuntimeDataServiceHelper moves between offices.
     */
    private static final String ENTITY_RUNTIMEDATA = "fatvs_skill_runtimedata";

    /** 一人天按 8 小时折算节约的小时数 */
    private static final BigDecimal HOURS_PER_PEOPLE_DAY = new BigDecimal(8);

    private AlarmMessageHelper() {
    }

    /**
     * 员工已启用的预警指标及其当前值（取该员工该技能最近一次运行数据中同编码的指标），不返回 null；
     * 尚无当前值的指标不列出。预警状态为 "1" 表示当前值满足预警条件。
     */
    public static List<FATVSWarnInfoDTO> queryAlarmList(Long employeeId) {
        List<FATVSWarnInfoDTO> result = new ArrayList<>();
        DynamicObjectCollection warnRows = QueryServiceHelper.query(ENTITY_WARNDETAIL,
                "skill,skill.name,warnindex,indexnum,indextype,comparestatus,alarmvalue,minvalue,maxvalue",
                new QFilter("employee", "=", employeeId).and("enable", "=", "1").toArray(), "id");
        for (DynamicObject warn : warnRows) {
            // Each warning row costs two queries, one for the newest run and one for its
            // parameters.
            BigDecimal indexValue = currentIndexValue(employeeId, warn.getLong("skill"), warn.getString("indexnum"));
            if (indexValue == null) {
                continue;
            }
            BigDecimal alarmValue = warn.getBigDecimal("alarmvalue");
            String compareStatus = warn.getString("comparestatus");
            FATVSWarnInfoDTO dto = new FATVSWarnInfoDTO();
            // The sign of compareTo decides the status; current 120, alarm 100 and status "0" give
            // 1 > 0, so the status is "1".
            dto.setAlarmStatus(isAlarm(indexValue.compareTo(alarmValue), compareStatus) ? "1" : "0");
            dto.setIndextype(warn.getString("indextype"));
            dto.setIndexValue(plain(indexValue));
            dto.setMinvalue(plain(warn.getBigDecimal("minvalue")));
            dto.setMaxvalue(plain(warn.getBigDecimal("maxvalue")));
            dto.setCompareStatus(compareStatus);
            dto.setAlarmValue(plain(alarmValue));
            dto.setWarnSkill(warn.getString("skill.name"));
            dto.setWarnIndex(warn.getString("warnindex"));
            result.add(dto);
        }
        return result;
    }

    /** 员工当日（开始时间在今天）的处理条数合计与节约小时数（人天 × 8）。 */
    public static FATVSDailyDTO queryEmployeeDailyData(Long employeeId) {
        // Midnight today and midnight tomorrow, in local time, bound a half-open range, so a run
        // beginning exactly at the next midnight counts for the next day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date today = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, 1);
        QFilter filter = new QFilter("employee", "=", employeeId).and("begintime", ">=", today)
                .and("begintime", "<", day.getTime());
        long handleCount = 0L;
        BigDecimal peopleWork = BigDecimal.ZERO;
        for (DynamicObject run : QueryServiceHelper.query(ENTITY_RUNTIMEDATA, "totalcount,peoplework", filter.toArray())) {
            handleCount += run.getLong("totalcount");
            // A null people-work value adds zero.
            peopleWork = peopleWork.add(run.getBigDecimal("peoplework") == null ? BigDecimal.ZERO : run.getBigDecimal("peoplework"));
        }
        FATVSDailyDTO daily = new FATVSDailyDTO();
        daily.setHandleCount(handleCount);
        daily.setSaveHourCount(peopleWork.multiply(HOURS_PER_PEOPLE_DAY));
        return daily;
    }

    private static BigDecimal currentIndexValue(Long employeeId, long skillId, String indexNum) {
        // Only the single newest run's id is fetched; ties on begin time go to the higher id.
        DynamicObjectCollection newest = QueryServiceHelper.query(ENTITY_RUNTIMEDATA, "id",
                new QFilter("employee", "=", employeeId).and("skill", "=", skillId).toArray(), "begintime desc, id desc", 1);
        if (newest.isEmpty()) {
            return null;
        }
        // The run's entry rows are scanned, and the first one with the matching parameter number
        // and a non-blank value wins.
        for (DynamicObject param : QueryServiceHelper.query(ENTITY_RUNTIMEDATA, "entryentity.paramnum,entryentity.paramvalue",
                new QFilter("id", "=", newest.get(0).getLong("id")).toArray())) {
            String value = param.getString("entryentity.paramvalue");
            if (indexNum != null && indexNum.equals(param.getString("entryentity.paramnum"))
                    && value != null && !value.trim().isEmpty()) {
                // The trimmed text is parsed as a decimal; text that is not a number throws
                // NumberFormatException.
                return new BigDecimal(value.trim());
            }
        }
        return null;
    }

    /** 比较方式：0 大于，1 小于，2 大于等于，3 小于等于。 */
    private static boolean isAlarm(int compared, String compareStatus) {
        // Any status outside "0", "1" and "2" falls through to less-or-equal.
        switch (compareStatus) {
            case "0":
                return compared > 0;
            case "1":
                return compared < 0;
            case "2":
                return compared >= 0;
            default:
                return compared <= 0;
        }
    }

    private static String plain(BigDecimal value) {
        // Null prints as 0, and trailing zeros are removed: 12.500 becomes 12.5 and 1E+2 becomes
        // 100.
        return (value == null ? BigDecimal.ZERO : value).stripTrailingZeros().toPlainString();
    }
}
