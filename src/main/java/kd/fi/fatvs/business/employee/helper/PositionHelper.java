/*
 * Looks up one virtual position by a skill listed in its refskill multi-select field, returning
 * only the fields the caller names.
 */
package kd.fi.fatvs.business.employee.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 虚拟职位（fatvs_position）的查询。
 */
public final class PositionHelper {

    private PositionHelper() {
    }

    /** 引用该技能的职位（只含 selectFields），无则 null。 */
    public static DynamicObject getPositionByRefSkill(Long skillId, String selectFields) {
        // Matches a position when any entry of the multi-select field holds this skill id.
        QFilter filter = new QFilter("refskill.fbasedataid", "=", skillId);
        return QueryServiceHelper.queryOne("fatvs_position", selectFields, filter.toArray());
    }
}
