package kd.fi.fatvs.business.employee.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 虚拟职位的查询。
 */
public final class PositionHelper {

    private PositionHelper() {
    }

    /** 引用该技能的职位，无则 null。 */
    public static DynamicObject getPositionByRefSkill(Long skillId, String selectFields) {
        throw new UnsupportedOperationException("TODO");
    }
}
