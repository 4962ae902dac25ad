package kd.fi.fatvs.business.warn.helper;

import java.util.List;

import kd.fi.fatvs.business.core.dto.interaction.FATVSDailyDTO;
import kd.fi.fatvs.business.core.dto.interaction.FATVSWarnInfoDTO;

/**
 * 数字员工的预警与每日统计。
 */
public final class AlarmMessageHelper {

    private AlarmMessageHelper() {
    }

    /** 员工当前的预警指标，不返回 null。 */
    public static List<FATVSWarnInfoDTO> queryAlarmList(Long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 员工当日统计。 */
    public static FATVSDailyDTO queryEmployeeDailyData(Long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }
}
