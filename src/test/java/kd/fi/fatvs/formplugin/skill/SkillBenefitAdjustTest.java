/*
 * Checks skill adjust, benefit and re-estimation forms through a Runner built from a JSON skill
 * file, with one text replacement applied. Adjust moves a skill and its run data to another office
 * and writes an operation log, or rolls back on failure. Benefit checks a permission and two
 * positive figures before saving them onto the skill. Re-estimation checks the selection and the
 * date range, then opens the estimating form, whose background task recalculates run data and
 * reports to the parent.
 */
package kd.fi.fatvs.formplugin.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import standin.Host;
import standin.Runner;
import standin.Store;
import standin.Values;

/** Skill adjust, benefit, re-estimation and its background recalculation, driven through the runner. */
class SkillBenefitAdjustTest {
    /**
     * Skill primary keys as long values written in text. The benefit form gets them with an "L"
     * suffix.
     */
    private static final String SK01 = "1700000000000000011";
    private static final String SK02 = "1700000000000000012";

    static Runner runner(String from, String to) throws IOException {
        String data = new String(SkillBenefitAdjustTest.class.getResourceAsStream("/issue7/skill.json").readAllBytes(),
                StandardCharsets.UTF_8);
        // One text replacement on the data, for tests that take away a permission or a flag.
        return new Runner(data.replace(from, to));
    }

    private static String value(String entity, Object pk, String field) {
        // Reads one field of a stored record and formats it with Values.show, so assertions
        // compare text.
        return Values.show(Store.get().load(entity, pk).get(field));
    }

    @Test
    void adjustMovesSkillAndItsRunDataToTheTargetOfficeAndLogsIt() throws IOException {
        Runner r = runner("", "");
        r.run("open fatvs_skill_adjust office=1 skill=" + SK01);
        IFormView adjust = Host.active();
        // Confirming with no target office gives a tip.
        assertTrue(r.run("click btnok").contains("[tip] 请填写”调整到“。"));
        // The office F7 is refused by the licence check, so Host.refused() reopens it behind the
        // check.
        assertTrue(r.run("f7 des_office").startsWith("[refused] 数字员工办公室: 未获得特性“PRO_FATVS”的许可"));
        Host.openBehindCheck(Host.refused());
        String f7 = Host.take();
        // The F7 leaves out the skill's current office, so only two rows remain.
        assertTrue(f7.contains("[list billlistap] 2 rows") && !f7.contains("财务共享办公室"), f7);
        r.run("pick 1");
        String out = r.run("click btnok");
        assertTrue(out.contains("[close] fatvs_skill_adjust"), out);
        // A successful adjust returns "assignok" to the caller before closing.
        assertEquals("assignok", adjust.getReturnData());
        assertEquals("资金办公室", value("fatvs_skill", Long.valueOf(SK01), "office"));
        // Run data rows 501, 502 and 504 follow the skill to the new office, while 503 keeps its
        // office.
        assertEquals("[资金办公室, 资金办公室, 财务共享办公室, 资金办公室]", "[" + value("fatvs_skill_runtimedata", 501, "office")
                + ", " + value("fatvs_skill_runtimedata", 502, "office") + ", "
                + value("fatvs_skill_runtimedata", 503, "office") + ", " + value("fatvs_skill_runtimedata", 504, "office") + "]");
        // The log record names the skill and both the source and target offices.
        assertEquals("将技能“发票查验”从领域“财务共享办公室”调整到领域“资金办公室”", value("fatvs_logoprecord", 100001, "opdesc"));
    }

    @Test
    void aFailedAdjustRollsBackTheMovesAndKeepsTheDialogOpen() throws IOException {
        Runner r = runner("", "");
        r.run("open fatvs_skill_adjust skill=" + SK01);
        r.run("set des_office 2");
        // Target office 2 makes the adjust throw KDBizException with a "skill adjust failed"
        // prefix.
        KDBizException e = assertThrows(KDBizException.class, () -> r.run("click btnok"));
        assertTrue(e.getMessage().startsWith("技能调整失败："), e.getMessage());
        // The skill and its run data keep their old office, and the dialog stays active.
        assertEquals("财务共享办公室", value("fatvs_skill", Long.valueOf(SK01), "office"));
        assertEquals("财务共享办公室", value("fatvs_skill_runtimedata", 501, "office"));
        assertEquals("fatvs_skill_adjust", Host.active().getFormShowParameter().getFormId());
    }

    @Test
    void benefitChecksPermissionAndFiguresThenSavesThemOnTheSkill() throws IOException {
        // Removing the permission entry from the data leaves the user without the benefit
        // permission.
        Runner r = runner("\"fatvs_skil_list:2IY2+P1DC==R\"", "");
        String out = r.run("open fatvs_skill_benefit skillId=" + SK02 + "L");
        // The form opens with the skill's stored figures.
        assertTrue(out.contains("[value] laborefficiency = 100") && out.contains("[value] laborcost = 5000"), out);
        assertTrue(r.run("click btnok").contains("[error] 无“技能列表”的“效益估算”权限，请联系管理员。"));
        // Grants the permission in place on the store's user, without rebuilding the Runner.
        Store.get().user.put("permissions", java.util.List.of("fatvs_skil_list:2IY2+P1DC==R"));
        r.run("set laborefficiency 0");
        // Each figure must be present and above zero, so 0 and null are both refused.
        assertTrue(r.run("click btnok").contains("[tip] 每月人工处理不能为空且必须大于0。"));
        r.run("set laborefficiency 120");
        r.run("set laborcost null");
        assertTrue(r.run("click btnok").contains("[tip] 每月人工成本不能为空且必须大于0。"));
        // Failed checks save nothing, so the store still has 100.
        assertEquals("100", value("fatvs_skill", Long.valueOf(SK02), "laborefficiency"));
        r.run("set laborcost 5200.5");
        IFormView benefit = Host.active();
        assertTrue(r.run("click btnok").contains("[close] fatvs_skill_benefit"));
        // A valid confirm saves both figures on the skill, returns "assignok" and closes.
        assertEquals("assignok", benefit.getReturnData());
        assertEquals("120", value("fatvs_skill", Long.valueOf(SK02), "laborefficiency"));
        assertEquals("5200.5", value("fatvs_skill", Long.valueOf(SK02), "laborcost"));
    }

    @Test
    void benefitCancelAsksOnlyWhenChanged() throws IOException {
        Runner r = runner("", "");
        r.run("open fatvs_skill_benefit skillId=" + SK02 + "L");
        // An unchanged form closes on cancel without asking.
        assertTrue(r.run("click btncancel").contains("[close] fatvs_skill_benefit"));
        r.run("open fatvs_skill_benefit skillId=" + SK02 + "L");
        r.run("set laborefficiency 90");
        assertTrue(r.run("click btncancel").contains("[confirm] 检测到您有更改内容"));
        // Answering no keeps the form open, and the edit is never saved.
        assertFalse(r.run("answer no").contains("[close]"));
        assertTrue(r.run("click btncancel").contains("[confirm]"));
        assertTrue(r.run("answer yes").contains("[close] fatvs_skill_benefit"));
        assertEquals("100", value("fatvs_skill", Long.valueOf(SK02), "laborefficiency"));
    }

    @Test
    void reEstimationChecksSelectionDatesAndYearThenOpensTheTaskForm() throws IOException {
        Runner r = runner("", "");
        r.run("open fatvs_benefitvaluation");
        // Checks run in order: selected skills, then a date range, then the same year.
        assertTrue(r.run("click btnsave").contains("[tip] 请选择要执行重算的技能。"));
        r.run("select billlistap 0,1");
        assertTrue(r.run("click btnsave").contains("[tip] 请选择数据日期范围。"));
        r.run("set begintime 2024-03-01");
        r.run("set endtime 2025-01-01");
        assertTrue(r.run("click btnsave").contains("[tip] 选择数据日期范围不能跨年。"));
        r.run("set endtime 2024-04-30");
        // The confirmation names every selected skill.
        assertTrue(r.run("click btnsave").contains("[confirm] 所选技能发票查验,银行对账将按最新的效益估算配置"));
        String out = r.run("answer yes");
        assertTrue(out.contains("[open] fatvs_estimating") && out.contains("[progress progressbarap] started"), out);
        // The start is sent as the start of its day, and the end as the last millisecond of its
        // day, both in local time millis.
        assertEquals(DateCheck.millis("2024-03-01 00:00:00.000") + "",
                Host.active().getFormShowParameter().getCustomParam("begintime"));
        assertEquals(DateCheck.millis("2024-04-30 23:59:59.999") + "",
                Host.active().getFormShowParameter().getCustomParam("endtime"));
    }

    @Test
    void reEstimationRefusesAndBenefitShowsReadOnlySkillsAlreadyBeingReEstimated() throws IOException {
        // The small ids of a user's data file, as in the README example.
        Runner r = new Runner(new String(getClass().getResourceAsStream("/issue6/skill.json").readAllBytes(),
                StandardCharsets.UTF_8).replace("\"data\":", "\"cache\": {\"fatvs_skill_benefit\": \"[12]\"}, \"data\":"));
        r.run("open fatvs_benefitvaluation");
        r.run("select billlistap 0,1");
        r.run("set begintime 2024-03-01");
        r.run("set endtime 2024-04-30");
        // A skill under re-estimation blocks the run.
        assertTrue(r.run("click btnsave").contains("[tip] 所选技能银行对账有正在进行重新效益估算任务。"));
        r.run("open fatvs_skil_list");
        r.run("select billlistap1 1");
        // The same skill opens in the benefit form read-only.
        assertTrue(r.run("op donothing_benefit").contains("[open] fatvs_skill_benefit (效益估算) status=VIEW"));
    }

    @Test
    void estimatingRecalculatesTheRunDataOfThePeriodAndTellsTheParent() throws IOException {
        Runner r = runner("", "");
        r.run("open fatvs_benefitvaluation");
        r.run("select billlistap 0,1");
        r.run("set begintime 2024-03-01");
        r.run("set endtime 2024-04-30");
        r.run("click btnsave");
        r.run("answer yes");
        // The background task is driven by ticks until it reports success and closes the
        // estimating form.
        r.run("ticks 1");
        String out = r.run("ticks");
        assertTrue(out.contains("[success] 重新效益估算成功。") && out.contains("[close] fatvs_estimating"), out);
        // Each run data row's people work and savings are recalculated for the period. Row 504
        // ends at zero.
        assertEquals("1 400 4.35 1740 10.875 2500 0 0", value("fatvs_skill_runtimedata", 501, "peoplework") + " "
                + value("fatvs_skill_runtimedata", 501, "savemoney") + " " + value("fatvs_skill_runtimedata", 502, "peoplework")
                + " " + value("fatvs_skill_runtimedata", 502, "savemoney") + " " + value("fatvs_skill_runtimedata", 503, "peoplework")
                + " " + value("fatvs_skill_runtimedata", 503, "savemoney") + " " + value("fatvs_skill_runtimedata", 504, "peoplework")
                + " " + value("fatvs_skill_runtimedata", 504, "savemoney"));
        assertEquals("5000", value("fatvs_skill_runtimedata", 503, "laborcost"));
    }

    @Test
    void estimatingOfUnknownSkillsFailsToTheParentAndCancelStopsTheBar() throws IOException {
        Runner r = runner("", "");
        // Unknown skill numbers make the task fail with a tip to the parent. The times are passed
        // as millis.
        r.run("open fatvs_estimating numbers=[\"SK99\"] begintime=1709251200000 endtime=1714521599999");
        r.run("ticks 1");
        String out = r.run("ticks");
        assertTrue(out.contains("[tip] 效益估算计算失败。") && out.contains("[close] fatvs_estimating"), out);
        r.run("open fatvs_estimating numbers=[\"SK01\"] begintime=1709251200000 endtime=1714521599999");
        // Cancelling asks first; answering yes stops the progress bar and closes.
        assertTrue(r.run("click btncancel").contains("[confirm] 您确认要终止效益估算任务？"));
        out = r.run("answer yes");
        assertTrue(out.contains("[progress progressbarap] stopped") && out.contains("[close] fatvs_estimating"), out);
    }

    /** Local times as the form sends them (JSON of a Date: its millis). */
    static final class DateCheck {
        /**
         * Parses in the default time zone, as the form does, and wraps a bad text in
         * IllegalArgumentException.
         */
        static long millis(String text) {
            try {
                return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text).getTime();
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
