/*
 * Tests the skill card list, the skill form, the distribution dialog, the row operations and the
 * skill detail. Each test reads the skill.json resource, builds a new Runner with the skill list
 * open, then drives it with commands and asserts on the printed trace and on records loaded from
 * Store. Selecting an office row filters the skill list. List operations open modal forms, and the
 * tests close these before the next list operation. Ext receives the skill detail's
 * extension-point calls and prints them as messages, so the assertions can see which skill and
 * indicator reached it.
 */
package kd.fi.fatvs.formplugin.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportShowParameter;
import kd.sdk.fi.fatvs.extpoint.skill.ISkillRunnableExtPlugin;
import kd.sdk.fi.fatvs.extpoint.skill.SkillIndicatorParam;
import kd.sdk.fi.fatvs.extpoint.skill.SkillRunAnalysisPageParam;
import standin.Host;
import standin.Runner;
import standin.Store;

/** The skill card page, the skill form, the distribution dialog and the skill detail, driven through the runner. */
class SkillPluginsTest {

    /** An extension registered on both extension points of the skill detail (see the data file's settings). */
    public static class Ext implements ISkillRunnableExtPlugin {
        /**
         * Prints the skill number, indicator number and skill id. The detail test expects
         * "indicator SK01 IND01 11" after clicking row 0's value link.
         */
        @Override
        public void showSkillIndicator(SkillIndicatorParam p) {
            p.getView().showMessage("indicator " + p.getSkillNum() + " " + p.getIndicatorNum() + " " + p.getSkillId());
        }

        /**
         * The detail of the second skill reaches this method and prints "analysis SK02 12".
         */
        @Override
        public void showSkillRunAnalysisPage(SkillRunAnalysisPageParam p) {
            p.getView().showMessage("analysis " + p.getSkillNum() + " " + p.getSkillId());
        }
    }

    /**
     * When modifyPermission is true, the empty permissions list in the data is replaced by one
     * permission entry. With it, the name link of office row 1 opens in EDIT instead of VIEW. The
     * replace matches only the exact text "permissions":[].
     */
    private static Runner runner(boolean modifyPermission) throws IOException {
        String data = new String(SkillPluginsTest.class.getResourceAsStream("/issue6/skill.json").readAllBytes(),
                StandardCharsets.UTF_8);
        if (modifyPermission) {
            data = data.replace("\"permissions\":[]", "\"permissions\":[\"fatvs_skil_list:4715a0df000000ac\"]");
        }
        Runner r = new Runner(data);
        // Every test starts on the skill list, so commands such as select and op act on it.
        r.run("open fatvs_skil_list");
        return r;
    }

    @Test
    void cardPageListsTheOfficesSkillsWithTenantIconsAndHidesOperationsOfLockedSkills() throws IOException {
        Runner r = runner(false);
        // Office row 1 has one skill and office row 0 has three. Relative icon paths come out
        // prefixed with the tenant's base address, while a full address is kept as it is.
        String out = r.run("row entryentity 1");
        assertTrue(out.contains("[list billlistap1] 1 rows") && out.contains("name=纳税申报"), out);
        out = r.run("row entryentity 0");
        assertTrue(out.contains("[list billlistap1] 3 rows"), out);
        assertTrue(out.contains("picturefield=https://demo.example.com/ierp/icons/skill/invoice.png"), out);
        assertTrue(out.contains("picturefield=https://demo.example.com/ierp/kingdee/fi/bank.png"), out);
        assertTrue(out.contains("picturefield=http://cdn.example.com/voucher.png"), out);
        // A locked skill (unlockstatus=false) lists no operations. An unlocked one lists runtime
        // data, benefit and adjust.
        assertTrue(out.contains("name=银行对账 |") && out.contains("unlockstatus=false | ops=[]\n"), out);
        assertTrue(out.contains("unlockstatus=true | ops=[donothing_runtimedata, donothing_benefit, adjust]"), out);
        // The search keeps applying after switching to office row 1, which then shows 0 rows.
        out = r.run("search filtercontainerap 对账");
        assertTrue(out.contains("[list billlistap1] 1 rows") && out.contains("name=银行对账"), out);
        assertTrue(r.run("row entryentity 1").contains("[list billlistap1] 0 rows"));
    }

    @Test
    void createdSkillCarriesTheOfficeAndRefreshesTheListAfterSave() throws IOException {
        Runner r = runner(false);
        // Office row 1 is selected, so create passes officeId=2 and the new skill's office is
        // filled in.
        r.run("row entryentity 1");
        String out = r.run("op create");
        assertTrue(out.contains("[open] fatvs_skill (技能) status=ADDNEW Modal params={officeId=2}"), out);
        assertTrue(out.contains("[value] office = 税务办公室"), out);
        r.run("set number SK09");
        r.run("set name 申报复核");
        r.run("set sourcesystem 41");
        out = r.run("op save");
        // Splitting with limit -1 keeps the trailing empty piece, so the piece count minus one
        // counts every success message, even one at the very end: two messages give three pieces.
        // Two are expected here.
        assertEquals(2, out.split("\\[success] 保存成功。", -1).length - 1, out);
        // After saving, the skill form closes and the list refreshes with the new skill, 2 rows
        // for that office. The list is the active view again.
        assertTrue(out.contains("[close] fatvs_skill\n[list billlistap1] 2 rows") && out.contains("name=申报复核"), out);
        assertEquals("fatvs_skil_list", Host.active().getFormShowParameter().getFormId());
    }

    @Test
    void nameLinkOpensEditableWithThePermissionOrPresetAndReadOnlyOtherwise() throws IOException {
        Runner r = runner(false);
        // Without the permission, the skill of office row 1 opens in VIEW with its key fields
        // disabled, while office row 0's opens in EDIT.
        String out = r.run("hyperlink billlistap1 name 1");
        assertTrue(out.contains("[open] fatvs_skill (技能) status=VIEW Modal"), out);
        assertTrue(out.contains("[enable] number, office, sourcesystem = false\n[enable] unlocktype = false"), out);
        r.run("close");
        out = r.run("hyperlink billlistap1 name 0");
        assertTrue(out.contains("status=EDIT") && out.contains("[combo unlocktype] [1:特性管控, 2:应用管控]"), out);
        assertTrue(out.contains("[enable] picturefield, number, name, sourcesystem, office,"), out);
        assertTrue(runner(true).run("hyperlink billlistap1 name 1").contains("status=EDIT"));
    }

    @Test
    void distributionTipsAndCancelClearsTheSkillsAndTheirWarnings() throws IOException {
        Runner r = runner(false);
        // With nothing selected, both distribution operations stop at the select-data tip.
        assertTrue(r.run("op donothing_distribute").contains("[tip] 请选择数据。"));
        assertTrue(r.run("op donothing_canceldistribute").contains("[tip] 请选择数据。"));
        // Rows 0 and 1 mix distributed and undistributed skills, so each operation refuses with
        // its own tip.
        r.run("select billlistap1 0,1");
        assertTrue(r.run("op donothing_distribute").contains("[tip] 请选择尚未分配的技能。"));
        assertTrue(r.run("op donothing_canceldistribute").contains("[tip] 请选择已分配的技能。"));
        r.run("select billlistap1 0");
        // Cancelling distribution of skill 11 clears its employee and status. It also clears
        // warning detail 61's employee and position, sets enable to "0" and stamps modifytime.
        String out = r.run("op donothing_canceldistribute");
        assertTrue(out.contains("[success] 取消分配成功。") && out.contains("employee=null | distributestatus=false"), out);
        DynamicObject skill = Store.get().load("fatvs_skill", 11);
        assertNull(skill.get("employee"));
        assertFalse(skill.getBoolean("distributestatus"));
        DynamicObject warn = Store.get().load("fatvs_warndetail", 61);
        assertNull(warn.get("employee"));
        assertNull(warn.get("position"));
        assertEquals("0", warn.getString("enable"));
        assertNotNull(warn.getDate("modifytime"));
    }

    @Test
    void distributeDialogAssignsTheSkillsToTheFirstSelectedEnteredEmployee() throws IOException {
        Runner r = runner(false);
        // Rows 1 and 2 are skills 12 and 13 of office 1, and the dialog receives both ids with the
        // office.
        r.run("select billlistap1 1,2");
        String out = r.run("op donothing_distribute");
        assertTrue(out.contains("[open] fatvs_skill_distribute (技能分配) status=ADDNEW Modal "
                + "params={skillIds=[12, 13], officeId=1}"), out);
        // The dialog's grid lists only the entered employees, two rows including 小蝶 and not 候选人.
        assertTrue(out.contains("[grid entryentity] 2 rows") && out.contains("employee=小蝶") && !out.contains("候选人"), out);
        // ok with no grid row selected is refused, and selecting row 1 assigns the skills.
        assertTrue(r.run("click btnok").contains("[tip] 请选择数据。"));
        r.run("row entryentity 1");
        out = r.run("click btnok");
        assertTrue(out.contains("[close] fatvs_skill_distribute\n[success] 技能分配成功。"), out);
        DynamicObject skill = Store.get().load("fatvs_skill", 13);
        // Skill 13 now belongs to employee 32 with status and time set, and warning detail 62 gets
        // position 22.
        assertEquals(32L, skill.getLong("employee.id"));
        assertTrue(skill.getBoolean("distributestatus") && skill.getDate("distributetime") != null);
        assertEquals(22L, Store.get().load("fatvs_warndetail", 62).getLong("position.id"));

        // Back on the list, office row 1's skill is offered to 小税. Cancel closes the dialog
        // without a success message.
        r.run("row entryentity 1");
        r.run("select billlistap1 0");
        assertTrue(r.run("op donothing_distribute").contains("employee=小税"));
        out = r.run("click btncancel");
        assertTrue(out.contains("[close] fatvs_skill_distribute") && !out.contains("[success]"), out);
    }

    @Test
    void rowOperationsOpenTheirFormsWithTheSkill() throws IOException {
        Runner r = runner(false);
        r.run("select billlistap1 0,1");
        // Benefit and adjust each need exactly one selected skill.
        assertTrue(r.run("op donothing_benefit").contains("[tip] 请选择一条技能。"));
        assertTrue(r.run("op adjust").contains("[tip] 请选择一条技能。"));
        r.run("select billlistap1 0");
        // Adjust is refused for skill 0, which is assigned to a digital employee, and for skill 2,
        // which is linked to a virtual position. Skill 1 (id 12) opens the adjust form.
        assertTrue(r.run("op adjust").contains("[tip] 该技能已分配给数字员工小金，不允许调整。"));
        r.run("select billlistap1 2");
        assertTrue(r.run("op adjust").contains("[tip] 该技能已关联虚拟职位总账会计，不允许调整。"));
        r.run("select billlistap1 1");
        assertTrue(r.run("op adjust").contains("[open] fatvs_skill_adjust (技能调整) status=ADDNEW Modal "
                + "params={office=1, skill=12}"));
        // Each operation opens a modal form, so it is closed before the next operation runs on the
        // list again.
        r.run("close");
        assertTrue(r.run("op donothing_benefit").contains("Modal params={skillId=12}"));
        r.run("close");
        assertTrue(r.run("op donothing_reestimate").contains("[open] fatvs_benefitvaluation"));
        r.run("close");
        // Unlike the modal forms above, the runtime data detail opens in a new main tab.
        assertTrue(r.run("op donothing_runtimedata").contains("[open] fatvs_skill_detail (技能详情) status=ADDNEW "
                + "MainNewTabPage params={skillId=12}"));
    }

    @Test
    void skillFormLayoutFollowsSourceSystemAndUnlockType() throws IOException {
        Runner r = runner(false);
        r.run("op create");
        // Source system 42 fixes mulbelongapp to one value, disables it, and offers only unlock
        // type 3, which it also selects.
        String out = r.run("set sourcesystem 42");
        assertTrue(out.contains("[value] mulbelongapp = ,2CVM/XY03SVB,\n[enable] mulbelongapp = false\n"
                + "[combo unlocktype] [3:异构管控]") && out.contains("[value] unlocktype = 3"), out);
        // Source system 41 offers unlock types 1 and 2, selects 1 and shows licgroup. Choosing 2
        // then shows mulbelongapp and clears licgroup, and clearing the type hides both.
        out = r.run("set sourcesystem 41");
        assertTrue(out.contains("[combo unlocktype] [1:特性管控, 2:应用管控]") && out.contains("[value] unlocktype = 1\n"
                + "[visible] licgroup = true\n[visible] mulbelongapp = false"), out);
        out = r.run("set unlocktype 2");
        assertTrue(out.contains("[visible] mulbelongapp = true\n[value] licgroup = null"), out);
        assertTrue(r.run("set unlocktype null").contains("[visible] licgroup, mulbelongapp = false"));
    }

    @Test
    void skillFormKeepsOneToSixQuestionsAndChecksMandatoryFieldsAndQuestionsOnSave() throws IOException {
        Runner r = runner(false);
        r.run("op create");
        // The three mandatory-field tips come in this order.
        assertTrue(r.run("op save").contains("[tip] 请填写“编码”。\n[tip] 请填写“名称”。\n[tip] 请填写“来源系统”。"));
        r.run("set number SK09");
        r.run("set name 新技能");
        r.run("set sourcesystem 41");
        r.run("set dialogueskill 1");
        // A dialogue skill needs at least one recommended question before it can be saved.
        assertTrue(r.run("op save").contains("[tip] 请输入推荐问题。"));
        // Six added rows fill the grid. The seventh newentry is refused with a tip and prints no
        // grid.
        for (int i = 0; i < 6; i++) {
            r.run("op newentry");
        }
        String out = r.run("op newentry");
        assertTrue(out.contains("[tip] 推荐问题不能超过6个。") && !out.contains("[grid"), out);
        // Six rows that are all empty still fail the question check.
        assertTrue(r.run("op save").contains("[tip] 请输入推荐问题。"));
        // Five deletions leave one row. The sixth deletion prints nothing, so the grid keeps at
        // least one row, and filling that row lets the save go through.
        for (int i = 0; i < 5; i++) {
            r.run("op deleteentry");
        }
        assertEquals("", r.run("op deleteentry"));
        r.run("set question[0] 本月开了几张发票？");
        assertTrue(r.run("op save").contains("[saved] fatvs_skill"));
    }

    @Test
    void detailShowsTotalsAndNewestIndicatorsAndGoesThroughTheExtensionPoints() throws IOException {
        Runner r = runner(false);
        r.run("select billlistap1 0");
        // The detail of skill 0 hides the usage, the second parameter column and flags 2 to 4. It
        // labels flag 1 and the employee, and lists 2 indicator rows.
        String out = r.run("op donothing_runtimedata");
        assertTrue(out.contains("[visible] skillusage = false\n[visible] paramname2 = false\n[visible] paramvalue2 = false\n"
                + "[visible] skillflag4 = false\n[visible] skillflag3 = false\n[visible] skillflag2 = false\n"), out);
        assertTrue(out.contains("[label skillflag1] 自动化") && out.contains("[label employee] 小金"), out);
        assertTrue(out.contains("[grid entryentity] 2 rows\n  #0 id=0 | paramname=查验张数 | paramvalue=13000 | paramnum=IND01"), out);
        assertTrue(out.contains("[label sumtotal] 1.42") && out.contains("[label sumtotalunit] 万条")
                && out.contains("[label sumpeoplework] 43.5") && out.contains("[label sumsavemoney] 3.3"), out);
        // The value link of indicator row 1 prints nothing, while row 0 goes through Ext with
        // skill SK01, indicator IND01 and id 11.
        assertEquals("", r.run("hyperlink entryentity paramvalue 1"));
        assertTrue(r.run("hyperlink entryentity paramvalue 0").contains("[message] indicator SK01 IND01 11"));
        // Refresh draws the same grid and totals again.
        out = r.run("op refresh");
        assertTrue(out.contains("[grid entryentity] 2 rows") && out.contains("[label sumtotal] 1.42"), out);

        // A new runner is used for each skill, because the detail opened from the list stays
        // active.
        r = runner(false);
        r.run("select billlistap1 1");
        out = r.run("op donothing_runtimedata");
        assertTrue(out.contains("[visible] defaultskillusage = false") && out.contains("[message] analysis SK02 12"), out);
        r = runner(false);
        r.run("select billlistap1 2");
        out = r.run("op donothing_runtimedata");
        // Skill 2's runtime data opens the employee report inside a container, with fatvsFlag=true
        // and a ReportShowParameter.
        assertTrue(out.contains("[open] fatvs_employeerpt") && out.contains("InContainer params={fatvsFlag=true}"), out);
        assertTrue(Host.active().getFormShowParameter() instanceof ReportShowParameter);
    }
}
