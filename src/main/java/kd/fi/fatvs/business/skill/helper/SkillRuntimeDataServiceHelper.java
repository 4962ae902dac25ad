/*
 * Moves a skill's runtime data records from one office to another. It loads the rows matching both
 * skill and source office, rewrites their office reference, and updates them in one batch inside
 * whatever transaction the caller has open.
 */
package kd.fi.fatvs.business.skill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 技能运行数据（fatvs_skill_runtimedata）的维护。
 */
public final class SkillRuntimeDataServiceHelper {

    private static final String ENTITY = "fatvs_skill_runtimedata";

    private SkillRuntimeDataServiceHelper() {
    }

    /** 技能调整领域后，把运行数据从原领域移到目标领域（在调用方的事务中）。 */
    public static void adjustSkillRuntimeData(long skillId, long srcOfficeId, Long desOfficeId) {
        // Only rows matching both the skill and the source office change; a null desOfficeId is
        // written to them as it stands.
        QFilter filter = new QFilter("skill", "=", skillId).and(new QFilter("office", "=", srcOfficeId));
        DynamicObject[] runtimeDatas = BusinessDataServiceHelper.load(ENTITY, "id,office", filter.toArray());
        // With nothing matched, the method returns before calling update with an empty array.
        if (runtimeDatas.length == 0) {
            return;
        }
        for (DynamicObject runtimeData : runtimeDatas) {
            runtimeData.set("office", desOfficeId);
        }
        SaveServiceHelper.update(runtimeDatas);
    }
}
