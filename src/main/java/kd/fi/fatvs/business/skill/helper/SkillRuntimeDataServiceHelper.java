package kd.fi.fatvs.business.skill.helper;

/**
 * 技能运行数据（fatvs_skill_runtimedata）的维护。
 */
public final class SkillRuntimeDataServiceHelper {

    private SkillRuntimeDataServiceHelper() {
    }

    /** 技能调整领域后，把运行数据从原领域移到目标领域。 */
    public static void adjustSkillRuntimeData(long skillId, long srcOfficeId, Long desOfficeId) {
        throw new UnsupportedOperationException("TODO");
    }
}
