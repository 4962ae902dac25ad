// Stand-in for the platform's kd.sdk.fi.fatvs.extpoint.skill.SkillRunAnalysisPageParam: what the skill extension point gets to show a run analysis page (see README).
package kd.sdk.fi.fatvs.extpoint.skill;

import kd.bos.form.IFormView;

public class SkillRunAnalysisPageParam {
    private Long skillId;
    private String skillNum;
    private IFormView view;

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
