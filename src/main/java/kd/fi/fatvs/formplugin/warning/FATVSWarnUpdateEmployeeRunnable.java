/*
 * A task that takes skill ids plus an employee and a position, loads the warning records of those
 * skills through FatvsSkillHelper, and stamps each record with the employee, the position and the
 * current time. It then saves all of them in one update call. It returns without saving when there
 * are no skill ids or no warning records.
 */
package kd.fi.fatvs.formplugin.warning;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fatvs.business.skill.helper.FatvsSkillHelper;

/**
 * 技能分配给数字员工后，异步更新这些技能的预警数据（员工、职位）。
 */
public class FATVSWarnUpdateEmployeeRunnable implements Runnable {

    private final List<Long> skillIds;

    private final Object employeeId;

    private final Object positionId;

    public FATVSWarnUpdateEmployeeRunnable(List<Long> skillIds, Object employeeId, Object positionId) {
        this.skillIds = skillIds;
        this.employeeId = employeeId;
        this.positionId = positionId;
    }

    @Override
    public void run() {
        if (skillIds == null || skillIds.isEmpty()) {
            return;
        }
        DynamicObject[] warnDetails = FatvsSkillHelper.getSkillWarnList(skillIds);
        if (warnDetails.length == 0) {
            return;
        }
        // One timestamp for the whole batch, so every updated record has the same modify time.
        Date now = new Date();
        for (DynamicObject warnDetail : warnDetails) {
            warnDetail.set("employee", employeeId);
            warnDetail.set("position", positionId);
            warnDetail.set("modifytime", now);
        }
        // One batch update for all changed records, not one save per record.
        SaveServiceHelper.update(warnDetails);
    }
}
