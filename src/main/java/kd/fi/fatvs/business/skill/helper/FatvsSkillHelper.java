/*
 * Gathers skill queries for office, assignment and runtime views, plus one write, adjustOffice,
 * which moves a skill to another office. SKILL_FIELDS is the shared field list for full skill
 * loads, so a field added there reaches getSkillInfoById, getSkillInfoByIds and adjustOffice.
 * Runtime queries read fatvs_skill_runtimedata by skill. getNewestSkillRuntimeData needs two
 * queries to reach the entry rows of the latest run.
 */
package kd.fi.fatvs.business.skill.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 技能（fatvs_skill）与技能运行数据的查询和调整。
 */
public final class FatvsSkillHelper {

    private static final String ENTITY_SKILL = "fatvs_skill";

    private static final String ENTITY_RUNTIMEDATA = "fatvs_skill_runtimedata";

    private static final String ENTITY_WARNDETAIL = "fatvs_warndetail";

    /**
     * Includes the entryentity.question rows, so full loads also carry the dialogue guide
     * questions.
     */
    private static final String SKILL_FIELDS = "id,number,name,office,unlockstatus,unlocktime,distributestatus,employee,"
            + "sourcesystem,distributetime,description,picturefield,preset,formid,displaymode,skillflag,"
            + "laborefficiency,laborcost,unlocktype,mulbelongapp,licgroup,skillvalue,bgcolor,gptclasspath,guidelang,"
            + "dialogueskill,entryentity.question";

    private FatvsSkillHelper() {
    }

    /** 这些领域下的技能（含 unlockstatus）。 */
    public static DynamicObjectCollection anySkillAssigned(long[] officeIds) {
        // Boxes the long array into an Object array for the in filter.
        QFilter filter = new QFilter("office", "in", Arrays.stream(officeIds).boxed().toArray());
        return QueryServiceHelper.query(ENTITY_SKILL, "id,number,name,unlockstatus,office", filter.toArray());
    }

    /** 技能的完整数据。 */
    public static DynamicObject getSkillInfoById(Long skillId) {
        return BusinessDataServiceHelper.loadSingle(skillId, ENTITY_SKILL, SKILL_FIELDS);
    }

    /**
     * Full skill data for several ids, loaded with the same SKILL_FIELDS as getSkillInfoById.
     */
    public static DynamicObject[] getSkillInfoByIds(List<Long> skillIds) {
        return BusinessDataServiceHelper.load(ENTITY_SKILL, SKILL_FIELDS, new QFilter("id", "in", skillIds).toArray());
    }

    /** 技能的预警记录。 */
    public static DynamicObject[] getSkillWarnList(List<Long> skillIds) {
        return BusinessDataServiceHelper.load(ENTITY_WARNDETAIL, "id,skill,employee,position,enable,modifytime",
                new QFilter("skill", "in", skillIds).toArray());
    }

    /** 是否有技能已分配。 */
    public static boolean skillAlreadyDistribute(List<Long> skillIds) {
        // True when at least one of the ids has status 1.
        QFilter filter = new QFilter("id", "in", skillIds).and("distributestatus", "=", "1");
        return QueryServiceHelper.exists(ENTITY_SKILL, filter.toArray());
    }

    /** 是否有技能未分配。 */
    public static boolean skillAlreadyCancelDistribute(List<Long> skillIds) {
        QFilter filter = new QFilter("id", "in", skillIds).and("distributestatus", "=", "0");
        // True when at least one of the ids still has status 0.
        return QueryServiceHelper.exists(ENTITY_SKILL, filter.toArray());
    }

    /** 最新一次运行（开始时间最晚）的指标行（entryentity.paramname / paramvalue / paramnum）。 */
    public static DynamicObjectCollection getNewestSkillRuntimeData(Long skillId) {
        // First finds the newest run id; ties on begintime go to the higher id.
        DynamicObjectCollection newest = QueryServiceHelper.query(ENTITY_RUNTIMEDATA, "id",
                new QFilter("skill", "=", skillId).toArray(), "begintime desc, id desc", 1);
        if (newest.isEmpty()) {
            return newest;
        }
        // Querying entry fields of that one run gives one row per entry.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_RUNTIMEDATA,
                "entryentity.paramname,entryentity.paramvalue,entryentity.paramnum",
                new QFilter("id", "=", newest.get(0).getLong("id")).toArray());
        // 没有指标分录的运行记录只查出一行空值
        rows.removeIf(row -> row.get("entryentity.paramname") == null && row.get("entryentity.paramnum") == null);
        return rows;
    }

    /** 技能的全部运行数据（totalcount、peoplework、savemoney）。 */
    public static DynamicObjectCollection getAllSkillRuntimeData(long skillId) {
        return QueryServiceHelper.query(ENTITY_RUNTIMEDATA, "id,totalcount,peoplework,savemoney",
                new QFilter("skill", "=", skillId).toArray());
    }

    /** 把技能调整到另一领域。 */
    public static void adjustOffice(long skillId, Long desOfficeId) {
        // Loads with SKILL_FIELDS, changes only office, and saves the whole object.
        DynamicObject skill = BusinessDataServiceHelper.loadSingle(skillId, ENTITY_SKILL, SKILL_FIELDS);
        skill.set("office", desOfficeId);
        SaveServiceHelper.save(new DynamicObject[]{skill});
    }
}
