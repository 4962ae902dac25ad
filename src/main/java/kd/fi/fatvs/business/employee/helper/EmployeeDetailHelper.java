package kd.fi.fatvs.business.employee.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数字员工详情页的数据：技能、数字标记、运行数据。
 */
public final class EmployeeDetailHelper {

    private EmployeeDetailHelper() {
    }

    /** 员工的技能（技能 id -> 技能），按显示顺序。 */
    public static Map<Object, DynamicObject> getEmployAllTechLoad(long employeeId, String status) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 数字标记（标记 id -> 标记）。 */
    public static Map<Object, DynamicObject> getSkillFlag(Set<Long> flagIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 技能的运行记录（技能 id -> 记录）。 */
    public static Map<Long, List<DynamicObject>> getSkillOperationData(Set<Object> skillIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 员工的技能，含解锁状态与解锁时间。 */
    public static DynamicObjectCollection getEmployAllTech(long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 员工的全部运行数据。 */
    public static DynamicObjectCollection getEmployAllRunData(long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 员工在期间内的运行数据。 */
    public static DynamicObjectCollection getEmployAllRunData(Date beginDate, Date endDate, long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }
}
