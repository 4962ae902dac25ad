/*
 * Drives the app home page through a scripted runner built from a JSON fixture, then checks the
 * rendered labels, grid rows, images, progress bars and visibility. The first test opens the page
 * and checks the totals tab, and the second switches the date tab to the month view, where only
 * current-month figures should appear. Each test builds a fresh runner, so no state carries over
 * between them.
 */
package kd.fi.fatvs.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import standin.Runner;

/** The app home page: totals and this month. */
class FatvsAppIndexFormPluginTest {

    private static Runner runner() throws IOException {
        String data = new String(FatvsAppIndexFormPluginTest.class.getResourceAsStream("/issue3/home.json")
                .readAllBytes(), StandardCharsets.UTF_8);
        // The fixture's @MONTH marker is replaced with the first day of the current month, so the
        // records that use it always fall in this month whenever the tests run.
        return new Runner(data.replace("@MONTH", new SimpleDateFormat("yyyy-MM-01").format(new Date())));
    }

    @Test
    void totalsTabShowsEfficacySkillsEmployeesTopOfficesAndTopEmployees() throws IOException {
        String out = runner().run("open fatvs_apphome");
        assertTrue(out.contains("[label label_eff_data1] 5.02\n[label label_eff_unit1] 万条\n[label label_eff_data2] 4\n"
                + "[label label_eff_unit2] 万人天\n[label label_eff_data3] 14.15\n[label label_eff_unit3] 万元"), out);
        assertTrue(out.contains("[label label_eff_data4] 3\n[label label_eff_unit4] /4\n[label label_eff_data5] 2"), out);
        assertTrue(out.contains("#0 id=0 | prop_rank=1 | prop_office=财务共享办公室 | prop_skillcount=2 | text_amount=1.8 万元"), out);
        // An office with no skills still gets a ranked row, with a zero count and an unscaled "0
        // 元" amount.
        assertTrue(out.contains("#2 id=0 | prop_rank=3 | prop_office=空办公室 | prop_skillcount=0 | text_amount=0 元"), out);
        // The top employee's progress bar reads 100%, and its figure uses the same scaled format.
        assertTrue(out.contains("[label employeename0] 小税\n[image employeeimage0] \n[progress eprogressbarap0] 100%\n"
                + "[value] emdata0 = 5 万条"), out);
        // An employee with no image renders an empty value, and one whose image is stored as an
        // attachment path gets a download URL.
        assertTrue(out.contains("[image employeeimage1] http://localhost:8080/ierp/attachment/download.do?path=/upload/xj.png\n"
                + "[progress eprogressbarap1] 1%"), out);
        assertTrue(out.contains("[image employeeimage2] http://localhost:8080/ierp/images/xd.png"), out);
        // Assignment slots beyond the employees shown are hidden.
        assertTrue(out.contains("[visible] assignmentfle4 = false\n[visible] assignmentfle3 = false\n"), out);
    }

    @Test
    void monthTabCountsThisMonthOnly() throws IOException {
        Runner r = runner();
        r.run("open fatvs_apphome");
        String out = r.run("tab tabap_date tabap_month");
        // Month figures below ten thousand stay unscaled, such as 120 items and 12.5 person-days,
        // while the money still scales to 1.5 in ten-thousands.
        assertTrue(out.contains("[label label_eff_data1] 120\n[label label_eff_unit1] 条\n[label label_eff_data2] 12.5\n"
                + "[label label_eff_unit2] 人天\n[label label_eff_data3] 1.5\n[label label_eff_unit3] 万元"), out);
        assertTrue(out.contains("[label label_eff_data4] 1\n[label label_eff_unit4] /4\n[label label_eff_data5] 1"), out);
        assertTrue(out.contains("prop_office=财务共享办公室 | prop_skillcount=1 | text_amount=1.5 万元"), out);
        // Only one employee has work this month, so no second employee slot is rendered.
        assertTrue(out.contains("[label employeename0] 小金") && !out.contains("employeename1"), out);
        assertTrue(out.contains("[visible] assignmentfle1 = false"), out);
    }
}
