// Stand-in for the platform's kd.sdk.fi.fatvs.extpoint.skill.SkillIndicatorParam: what the skill extension point gets to show one indicator (see README).
package kd.sdk.fi.fatvs.extpoint.skill;

import kd.bos.form.IFormView;

public class SkillIndicatorParam {
    private Long skillId;
    private String skillNum;
    private String indicatorNum;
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

    public String getIndicatorNum() {
        return indicatorNum;
    }

    public void setIndicatorNum(String indicatorNum) {
        this.indicatorNum = indicatorNum;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
