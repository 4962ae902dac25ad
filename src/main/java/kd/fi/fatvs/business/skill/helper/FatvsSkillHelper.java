package kd.fi.fatvs.business.skill.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 技能（fatvs_skill）与技能运行数据的查询和调整。
 */
public final class FatvsSkillHelper {

    private FatvsSkillHelper() {
    }

    /** 这些领域下的技能（含 unlockstatus）。 */
    public static DynamicObjectCollection anySkillAssigned(long[] officeIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 技能的完整数据。 */
    public static DynamicObject getSkillInfoById(Long skillId) {
        throw new UnsupportedOperationException("TODO");
    }

    public static DynamicObject[] getSkillInfoByIds(List<Long> skillIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 技能的预警记录。 */
    public static DynamicObject[] getSkillWarnList(List<Long> skillIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 是否有技能已分配。 */
    public static boolean skillAlreadyDistribute(List<Long> skillIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 是否有技能未分配。 */
    public static boolean skillAlreadyCancelDistribute(List<Long> skillIds) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 最新一次运行的指标行（entryentity.paramname / paramvalue / paramnum）。 */
    public static DynamicObjectCollection getNewestSkillRuntimeData(Long skillId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 技能的全部运行数据（totalcount、peoplework、savemoney）。 */
    public static DynamicObjectCollection getAllSkillRuntimeData(long skillId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 把技能调整到另一领域。 */
    public static void adjustOffice(long skillId, Long desOfficeId) {
        throw new UnsupportedOperationException("TODO");
    }
}
