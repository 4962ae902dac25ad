package kd.fi.fatvs.formplugin.warning;

import java.util.List;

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
        throw new UnsupportedOperationException("TODO");
    }
}
