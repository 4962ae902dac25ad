// Stand-in for the platform's kd.sdk.fi.fatvs.extpoint.skill.ISkillRunnableExtPlugin: the extension point that shows a non-preset skill's indicator and run analysis page (see README).
package kd.sdk.fi.fatvs.extpoint.skill;

public interface ISkillRunnableExtPlugin {
    default void showSkillIndicator(SkillIndicatorParam param) {
    }

    default void showSkillRunAnalysisPage(SkillRunAnalysisPageParam param) {
    }
}
