/*
 * Tests the quick-onboarding cards, the employee form, the employee detail page and the voice form
 * by running Runner commands over /issue4/employee.json. Before the Runner is built, the TODAY and
 * DAYS3 markers in that resource are replaced with today's date and the date three days before, so
 * the data's dates move with the day the tests run. After the commands, tests read records back
 * through Store to see what saves wrote: entry status, position, skill owners and warning-detail
 * links. Where a licence-gated F7 or list is refused, Host.openBehindCheck(Host.refused()) reopens
 * the refused form past the check, and Host.take collects what it printed, so the flow can go on
 * with pick.
 */
package kd.fi.fatvs.formplugin.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Runner;
import standin.Store;

/** Quick onboarding cards, the employee form, the employee detail and the voices, driven through the runner. */
class EmployeePagesTest {

    private static Runner runner() throws IOException {
        String data = new String(EmployeePagesTest.class.getResourceAsStream("/issue4/employee.json").readAllBytes(),
                StandardCharsets.UTF_8);
        return new Runner(data.replace("TODAY", LocalDate.now().toString())
                .replace("DAYS3", LocalDate.now().minusDays(3).toString()));
    }

    /**
     * Returns the record as Store holds it after the commands run so far. Tests call this after a
     * save to check what was written.
     */
    private static DynamicObject load(String entity, long pk) {
        return Store.get().load(entity, pk);
    }

    @Test
    void cardsPutTheUnenteredCustomImageFirstAndSearchNarrows() throws IOException {
        Runner r = runner();
        String out = r.run("open fatvs_employeelist");
        // The card for the custom image that has not entered yet (小新, age 0) must be printed
        // before 小金's card. Card 0 shows the init panel with the entry button, and card 1 shows
        // the detail button with the completed panel.
        assertTrue(out.indexOf("avatar=http://img/xin.png") < out.indexOf("avatar=http://localhost:8080/ierp/images/jin.png")
                && out.contains("employee=小新") && out.contains("age=0岁"), out);
        assertTrue(out.contains("[visible employeeshowentry[0]] initcardflex, btnentry = true"), out);
        assertTrue(out.contains("[visible employeeshowentry[1]] btnshowdetail, completecardflex = true"), out);
        out = r.run("search searchap 资金");
        assertTrue(out.contains("[grid employeeshowentry] 1 rows") && out.contains("employee=小财"), out);
        // A search that matches no one shows the empty-state panel flexpanelap6.
        assertTrue(r.run("search searchap 无此人").contains("[visible] flexpanelap6 = true"));
    }

    @Test
    void addCardTipsWhileACustomImageWaitsAndDeleteKeepsThePanelInStep() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employeelist");
        // While a custom image waits to enter, addcard only tips. Deleting that card clears the
        // added flag on employee 32, and only then does addcard reach the licence-gated image F7.
        assertTrue(r.run("op addcard").contains("[tip] 存在未办理入职的自定义形象，请先办理入职。"));
        r.run("click btndel");
        r.run("answer yes");
        assertFalse(load("fatvs_employee", 32).getBoolean("added"));
        assertTrue(r.run("op addcard").startsWith("[refused] 数字员工形象: 未获得特性“PRO_FATVS”的许可"));
        Host.openBehindCheck(Host.refused());
        String out = Host.take();
        // Past the check, the F7 offers the single image 小税. Picking it fills card 0 and marks
        // employee 34 as added.
        assertTrue(out.contains("[list billlistap] 1 rows") && out.contains("name=小税"), out);
        out = r.run("pick 0");
        assertTrue(out.contains("[value] employee[0] = 小税") && load("fatvs_employee", 34).getBoolean("added"), out);
        r.run("search searchap 小税");
        r.run("click btndel");
        // Deleting the last card left after the search shows the empty-state panel again.
        assertTrue(r.run("answer yes").contains("[visible] flexpanelap6 = true"));
    }

    @Test
    void onboardingAssignsThePositionsFreeSkillsAndCongratulates() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employeelist");
        r.run("click btnentry");
        // The position F7 before any office is picked only tips. The office F7 is licence-gated,
        // and past the check it offers 2 offices, leaving out 资金中心.
        assertTrue(r.run("f7 position 0").contains("[tip] 请先选择领域。"));
        assertTrue(r.run("f7 office 0").startsWith("[refused] 数字员工办公室: 未获得特性“PRO_FATVS”的许可"));
        Host.openBehindCheck(Host.refused());
        String out = Host.take();
        assertTrue(out.contains("[list billlistap] 2 rows") && !out.contains("资金中心"), out);
        r.run("pick 0");
        out = r.run("f7 position 0");
        assertTrue(out.contains("[list billlistap] 1 rows") && out.contains("name=应付会计"), out);
        r.run("pick 0");
        out = r.run("click btnok");
        // Entering 应付会计 (position 21) gives 小新 that position's 2 free skills and names them in the
        // congratulation message.
        assertTrue(out.contains("[message] 恭喜小新入职成功。已为小新自动分配2个技能：发票查验，银行对账。"), out);
        DynamicObject emp = load("fatvs_employee", 32);
        // The save sets entrystatus to "1", position 21, duty to the first skill's name and an
        // entry time. It marks skill 12 as distributed and repoints warning details 92 and 91 at
        // the employee and the position.
        assertEquals("1", emp.getString("entrystatus"));
        assertEquals(21L, emp.get("position_id"));
        assertEquals("发票查验", emp.getString("duty"));
        assertTrue(emp.getDate("entrytime") != null && load("fatvs_skill", 12).getBoolean("distributestatus"));
        assertEquals(32L, load("fatvs_warndetail", 92).get("employee_id"));
        assertEquals(21L, load("fatvs_warndetail", 91).get("position_id"));
    }

    @Test
    void officeWithoutUnlockedSkillAsksAndNoReturnsTheCard() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employeelist");
        r.run("click btnentry");
        r.run("set office[0] 2");
        r.run("set position[0] 23");
        // Office 2 with position 23 has no unlocked skill, so btnok asks whether to pick another
        // office instead of entering.
        assertTrue(r.run("click btnok").contains("[confirm] 税务中心没有已解锁技能，是否选择其它领域办理数字员工入职？"));
        // Answering no puts card 0 back in its init state with the entry and delete buttons.
        // Cancel then hides the entry panel, and entrystatus stays "0".
        assertTrue(r.run("answer no").contains("[visible employeeshowentry[0]] initcardflex, btnentry, btndel = true"));
        r.run("click btnentry");
        assertTrue(r.run("click btncancel").contains("entryingcardflex, btncancel, btnok = false"));
        assertEquals("0", load("fatvs_employee", 32).getString("entrystatus"));
    }

    @Test
    void selfIntroductionMediaIsCheckedBeforeEntryAndShownAfterIt() throws IOException {
        Runner r = runner();
        // An interact scene for employee 32 with interacttype 2 and a self-introduction text makes
        // btnok first warn that the voice or video is still being generated. Answering yes prints
        // nothing.
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("fatvs_interactscene");
        scene.set("scene", "1");
        scene.set("interactsort", "0");
        scene.set("interacttype", "2");
        scene.set("employee", 32L);
        scene.set("selfintroduction", "我是小新");
        Store.get().save(scene);
        r.run("open fatvs_employeelist");
        r.run("set office[0] 1");
        r.run("set position[0] 21");
        assertTrue(r.run("click btnok").contains("[confirm] 小新的自我介绍语音或视频正在生成中"));
        assertEquals("", r.run("answer yes"));
        DynamicObject emp = load("fatvs_employee", 32);
        // Once employee 32 has a filepath, btnok opens fatvs_selfintroduce with the text, type and
        // autoInteract=false, and then congratulates.
        emp.set("filepath", 61L);
        Store.get().save(emp);
        String out = r.run("click btnok");
        assertTrue(out.contains("[open] fatvs_selfintroduce") && out.contains("selfIntroduceText=我是小新")
                && out.contains("interactType=2") && out.contains("autoInteract=false"), out);
        assertTrue(out.contains("[message] 恭喜小新入职成功。"), out);
    }

    @Test
    void cardOpensTheDetailAndTheEditFormWhoseSaveReloadsTheCard() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employeelist");
        r.run("row employeeshowentry 1");
        // Card row 1 is employee 31 in office 1. Its detail button opens the detail page in a new
        // main tab with both ids as parameters.
        assertTrue(r.run("click btnshowdetail").contains("[open] fatvs_employeedetail (数字员工详情) status=ADDNEW MainNewTabPage params={office=1, employee=31}"));
        r.run("close");
        assertTrue(r.run("op modifycard").contains("[open] fatvs_employee (数字员工信息配置)"));
        r.run("set motto 新座右铭");
        r.run("op save");
        // Saving the edit form opened by modifycard and closing it reloads card 1, which prints 小金
        // again.
        assertTrue(r.run("close").contains("[value] employee[1] = 小金"));
    }

    @Test
    void employeeFormLimitsPositionsAndAssignsTheNewPositionsSkills() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employee pk=31");
        String out = r.run("f7 position");
        // For employee 31, the position F7 offers only 应付会计, and quickadd passes the current
        // office id 1 to the new position.
        assertTrue(out.contains("[list billlistap] 1 rows") && out.contains("name=应付会计"), out);
        r.run("close");
        assertTrue(r.run("quickadd position").contains("params={fatvs_office_id=1}"));
        r.run("set number P09");
        r.run("set name 出纳");
        r.run("op save");
        // Closing the quick-added position's form after saving fills the employee's position field
        // with it.
        assertTrue(r.run("close").contains("[value] position = 出纳"));
        r.run("set position 21");
        out = r.run("op save");
        // Switching to position 21 and saving hands that position's 2 free skills to employee 31.
        // Skill 11 and warning detail 91 then point at 31.
        assertTrue(out.contains("[message] 恭喜小金更换部门成功。已为小金自动分配2个技能：发票查验，银行对账。"), out);
        assertEquals(31L, load("fatvs_skill", 11).get("employee_id"));
        assertEquals(31L, load("fatvs_warndetail", 91).get("employee_id"));
        r.run("set office null");
        // With the office cleared, the position F7 only tips. Employee 32, with no position
        // change, just saves.
        assertTrue(r.run("f7 position").contains("[tip] 请先选择领域。"));
        r.run("open fatvs_employee pk=32");
        assertTrue(r.run("op save").contains("[saved] fatvs_employee 32"));
    }

    @Test
    void newEmployeeSaveGivesThePositionsFreeSkillsToTheSavedEmployee() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employee");
        for (String line : new String[] {"set number E09", "set name 小新员工", "set office 1", "set position 21"}) {
            r.run(line);
        }
        String out = r.run("op save");
        // A new employee saved with position 21 gets id 35. The position's free skills and warning
        // detail 91 point at that new id, so the assignment must run after the save has given the
        // record its id.
        assertTrue(out.contains("[saved] fatvs_employee 35") && out.contains("已为小新员工自动分配2个技能"), out);
        assertEquals(35L, load("fatvs_skill", 11).get("employee_id"));
        assertEquals(35L, load("fatvs_warndetail", 91).get("employee_id"));
    }

    @Test
    void detailShowsHeaderFiguresAndSkillCards() throws IOException {
        String out = runner().run("open fatvs_employeedetail office=1 employee=31");
        // The header shows the month-best panel, the voice label, the work number and the position
        // name. The efficiency labels split a figure into data and unit, for example 1.2 with the
        // unit 万条.
        assertTrue(out.contains("[visible] monthbestflex = true") && out.contains("[label voice] 女声"), out);
        assertTrue(out.contains("[label worknumber] E01") && out.contains("[label positionname] 总账会计"), out);
        assertTrue(out.contains("[label label_eff_data0] 2/") && out.contains("[label label_eff_data01] 3"), out);
        assertTrue(out.contains("[label label_eff_data1] 1.2") && out.contains("[label label_eff_unit1] 万条"), out);
        assertTrue(out.contains("[label label_eff_data3] 1000") && out.contains("[label label_eff_data4] 30"), out);
        // Skill cards are read from the entryentity grid. Row 2 gets a grey background style, and
        // it is the same row whose link the next test refuses as not unlocked.
        assertTrue(out.contains("#0 id=13 |") && out.contains("description2=高频、省时") && out.contains("key111=金额")
                && out.contains("picturefield=http://localhost:8080/ierp/icons/pz.png") && out.contains("value221=100"), out);
        assertTrue(out.contains("[style entryentity[2]] entryentity {cardentryflexpanelap1={bc=#F0F0F0}"), out);
        Runner r = runner();
        r.run("open fatvs_employeedetail office=1 employee=31");
        // A fresh Runner is used so that switching the date tab to month is the only change. The
        // first efficiency figure then changes from 2/… to 1/….
        assertTrue(r.run("tab tabap_date tabap_month").contains("[label label_eff_data0] 1/"));
    }

    @Test
    void detailOfficeChangeEmployeeF7SkillLinksAndRefresh() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employeedetail office=1 employee=31");
        String out = r.run("set office 2");
        // Office 2 has no employees, so the page tips, puts the office back to 财务共享中心 and leaves
        // the employee unchanged.
        assertTrue(out.contains("[tip] 税务中心暂无数字员工，请联系管理员为税务中心办理数字员工入职。")
                && out.contains("[value] office = 财务共享中心") && !out.contains("[value] employee"), out);
        out = r.run("set office 3");
        // 小财 has no voice: the label does not keep 小金's
        assertTrue(out.contains("[value] employee = 小财") && out.contains("[label voice] -"), out);
        // In office 3, skill row 0 links to skill 15. In office 1, row 2 is locked and its link
        // only tips. Refreshing from the toolbar rebuilds the 3 skill rows.
        out = r.run("hyperlink entryentity name2 0");
        assertTrue(out.contains("[open] fatvs_skill_detail") && out.contains("params={skillId=15}"), out);
        r.run("close");
        r.run("set office 1");
        assertTrue(r.run("hyperlink entryentity name2 2").contains("[tip] 未解锁无法查看技能详情。"));
        assertTrue(r.run("item toolbarap refresh").contains("[grid entryentity] 3 rows"));
        r.run("set office null");
        assertTrue(r.run("f7 employee").contains("[tip] 请先选择领域。"));
        r.run("set office 2");
        // A refused office change to 2 does not stop a later change to 3 from picking 小财.
        assertTrue(r.run("set office 3").contains("[value] employee = 小财"));
    }

    @Test
    void voiceFormSynthesisesSpeechAndListeningTestChecksItsInputs() throws IOException {
        Runner r = runner();
        // Record 51 already has an audio URL, so the player gets it on open. Record 52 has none,
        // and its number field is disabled.
        assertTrue(r.run("open fatvs_employeevoice pk=51").contains("[audio audioap] http://h/old.wav"));
        String out = r.run("open fatvs_employeevoice pk=52");
        assertTrue(out.contains("[enable] number = false") && !out.contains("[audio"), out);
        out = r.run("set audiotext 大家好");
        // Typing audiotext synthesises speech, and audiourl becomes a .wav served from 127.0.0.1.
        // The (?s) flag lets .* run across the output's newlines.
        assertTrue(out.matches("(?s).*\\[value] audiourl = http://127\\.0\\.0\\.1:\\d+/media/files/tts-\\w+\\.wav.*"), out);
        assertTrue(r.run("op listening_test").contains("[audio audioap] play"));
        assertEquals("[disabled] number can't be typed into\n", r.run("set number xiaofeng2"));
        r.run("set audiotext ");
        // listening_test checks the text first and then, on a new voice, the number. Setting the
        // number releases the player, and the next listening_test synthesises again.
        assertTrue(r.run("op listening_test").contains("[error] 试听音频文本不能为空。"));
        r.run("open fatvs_employeevoice");
        r.run("set audiotext 大家好");
        assertTrue(r.run("op listening_test").contains("[error] 语音编码不能为空。"));
        assertTrue(r.run("set number xiaofeng2").contains("[audio audioap] release"));
        assertTrue(r.run("op listening_test").contains("[value] audiourl = http://"));
    }

    @Test
    void voiceListIsRefusedAndBehindTheCheckAReferencedVoiceOpensReadOnly() throws IOException {
        Runner r = runner();
        // The voice list is refused under PRO_FATVS_VV. Past the check, the form caption follows
        // the action: new gives 新增语音, row 0 opens in VIEW as 查看语音, and row 1 opens in EDIT as
        // 修改语音.
        assertTrue(r.run("open fatvs_employeevoice list").contains("[refused] 数字员工语音: 未获得特性“PRO_FATVS_VV”的许可"));
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("fatvs_employeevoice");
        Host.openBehindCheck(param);
        r.run("op new");
        assertEquals("新增语音", Host.active().getFormShowParameter().getCaption());
        r.run("close");
        r.run("select billlistap 0");
        assertTrue(r.run("op modify").contains("status=VIEW"));
        assertEquals("查看语音", Host.active().getFormShowParameter().getCaption());
        r.run("close");
        r.run("select billlistap 1");
        assertTrue(r.run("op modify").contains("status=EDIT"));
        assertEquals("修改语音", Host.active().getFormShowParameter().getCaption());
    }
}
