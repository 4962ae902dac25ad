/*
 * Loads what the digital employee detail page shows. That covers an employee's skills filtered by
 * assignment status, skill flag objects by id, runtime records grouped by skill, and the
 * employee's runtime summaries, either overall or for a period. The map-returning methods hold
 * loaded DynamicObjects, while the collection-returning ones are flat queries of the listed
 * fields.
 */
package kd.fi.fatvs.business.employee.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数字员工详情页的数据：技能、数字标记、运行数据。
 */
public final class EmployeeDetailHelper {

    private static final String ENTITY_SKILL = "fatvs_skill";

    private static final String ENTITY_RUNTIMEDATA = "fatvs_skill_runtimedata";

    /**
     * Shared by both getEmployAllRunData overloads, so both return the same columns.
     */
    private static final String RUNDATA_FIELDS = "id,skill,begintime,totalcount,peoplework,savemoney";

    private EmployeeDetailHelper() {
    }

    /**
     * 员工的技能（技能 id -> 技能），已解锁的在前，同状态按 id；status 为分配状态（"1" 已分配）。
     */
    public static Map<Object, DynamicObject> getEmployAllTechLoad(long employeeId, String status) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("distributestatus", "=", status);
        DynamicObject[] skills = BusinessDataServiceHelper.load(ENTITY_SKILL,
            "id,name,unlockstatus,unlocktime,picturefield,skillflag", filter.toArray(), "unlockstatus desc,id");
        // The LinkedHashMap keeps the unlockstatus desc, id order of the load, keyed by Long id.
        Map<Object, DynamicObject> result = new LinkedHashMap<>(skills.length);
        for (DynamicObject skill : skills) {
            result.put(skill.getLong("id"), skill);
        }
        return result;
    }

    /** 数字标记（标记 id -> 标记）。 */
    public static Map<Object, DynamicObject> getSkillFlag(Set<Long> flagIds) {
        // The Long ids are passed to the platform cache load as an Object array of primary keys.
        return BusinessDataServiceHelper.loadFromCache(flagIds.toArray(), "fatvs_skillflag");
    }

    /** 技能的运行记录（技能 id -> 记录，含参数分录）。 */
    public static Map<Long, List<DynamicObject>> getSkillOperationData(Set<Object> skillIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(skillIds.size());
        // An empty set returns the empty map without running an in query.
        if (skillIds.isEmpty()) {
            return result;
        }
        DynamicObject[] runs = BusinessDataServiceHelper.load(ENTITY_RUNTIMEDATA, "id,skill,begintime,entryentity",
            new QFilter("skill", "in", skillIds).toArray());
        for (DynamicObject run : runs) {
            // skill_id is the id of the skill base-data field, so runs are grouped per skill, in
            // load order.
            result.computeIfAbsent(run.getLong("skill_id"), k -> new ArrayList<>()).add(run);
        }
        return result;
    }

    /** 员工已分配的技能，含解锁状态与解锁时间。 */
    public static DynamicObjectCollection getEmployAllTech(long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("distributestatus", "=", "1");
        return QueryServiceHelper.query(ENTITY_SKILL, "id,unlockstatus,unlocktime", filter.toArray());
    }

    /** 员工的全部运行数据。 */
    public static DynamicObjectCollection getEmployAllRunData(long employeeId) {
        return QueryServiceHelper.query(ENTITY_RUNTIMEDATA, RUNDATA_FIELDS,
            new QFilter("employee", "=", employeeId).toArray());
    }

    /** 员工在期间内（按开始时间）的运行数据。 */
    public static DynamicObjectCollection getEmployAllRunData(Date beginDate, Date endDate, long employeeId) {
        // Both bounds are inclusive, so a run starting exactly at endDate is included.
        QFilter filter = new QFilter("employee", "=", employeeId).and("begintime", ">=", beginDate)
            .and("begintime", "<=", endDate);
        return QueryServiceHelper.query(ENTITY_RUNTIMEDATA, RUNDATA_FIELDS, filter.toArray());
    }
}
