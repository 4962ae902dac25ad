/*
 * Tests the employee report, the self-introduction form and the test-video form over
 * /issue5/employee.json. The report tests read the printed column header and rows, then change the
 * office filter and the statistics period and refresh. The self-introduction tests open the form
 * straight through Host with the custom parameters a caller passes. They compare which panels are
 * hidden and which media URL, picture and text are set for each interact type.
 */
package kd.fi.fatvs.formplugin.employee;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.fi.fatvs.business.core.helper.FATVSFileHelper;
import standin.Host;
import standin.Runner;

/** The employee report, the self-introduction form and the test video form. */
class FATVSEmployeeRptPluginsTest {

    private static Runner runner() throws IOException {
        return new Runner(new String(FATVSEmployeeRptPluginsTest.class.getResourceAsStream("/issue5/employee.json")
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The self-introduction form as EmployeeHelper.showAfterEntry opens it. */
    private static String selfIntroduce(long employeeId, String interactType, boolean autoInteract) {
        // Sets employeeId, interactType, autoInteract and a fixed text as custom parameters, opens
        // the form through Host.open and returns what it printed.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fatvs_selfintroduce");
        param.setCustomParam("employeeId", employeeId);
        param.setCustomParam("interactType", interactType);
        param.setCustomParam("autoInteract", autoInteract);
        param.setCustomParam("selfIntroduceText", "大家好");
        Host.open(param, null);
        return Host.take();
    }

    @Test
    void reportListsEnteredEmployeesWithStatisticsAndSkillsFiltersAndLinks() throws IOException {
        Runner r = runner();
        String out = r.run("open fatvs_employeerpt");
        // The report has a title and 2 rows. The nested skill columns print their full header
        // path, such as 技能/技能2/技能名称2(skillname2).
        assertTrue(out.contains("[title] 数字员工列表") && out.contains("[report reportlistap] 2 rows;")
                && out.contains("| 技能/技能2/技能图标2(skillimg2) | 技能/技能2/技能名称2(skillname2)\n"), out);
        // Row 0 carries the statistics and two skills. Row 1 prints empty cells for position,
        // every statistic and the second skill, so missing values must not break the row.
        assertTrue(out.contains("#0 image=http://fatvs.demo/ierp/images/a.png | name=小金 | office=财务共享办公室 | "
                + "position=应付会计 | totalcount=15 | peoplework=2 | savemoney=400 | skillimg1=http://fatvs.demo/ierp/"
                + "icons/inv.png | skillname1=发票查验 | skillimg2=http://cdn/bank.png | skillname2=银行对账"), out);
        assertTrue(out.contains("#1 image=http://cdn/2.png | name=小动 | office=税务办公室 | position= | totalcount= | "
                + "peoplework= | savemoney= | skillimg1=http://cdn/tax.png | skillname1=纳税申报 | skillimg2= | skillname2=\n"), out);
        r.run("set officefilter 1");
        r.run("set statisticsbegin 2024-02-01");
        out = r.run("op refresh");
        // With office 1 and a later statistics begin date, one row is left, and its totals drop
        // from 15/2/400 to 5/0.5/100.
        assertTrue(out.contains("1 rows;") && out.contains("totalcount=5 | peoplework=0.5 | savemoney=100"), out);
        out = r.run("hyperlink reportlistap name 0");
        // The name link opens the employee detail page with the same parameters the card page
        // passes.
        assertTrue(out.startsWith("[open] fatvs_employeedetail (数字员工详情) status=ADDNEW MainNewTabPage "
                + "params={office=1, employee=31}"), out);
    }

    @Test
    void periodEndBoundsTheEndTimeAndAnOfficeWithoutEmployeesGivesNoRows() throws IOException {
        Runner r = runner();
        r.run("open fatvs_employeerpt");
        r.run("set statisticsend 2024-01-31");
        // An end date limits totalcount to 10. Office 3 has no entered employees, so the report
        // has 0 rows and no skill columns are printed.
        assertTrue(r.run("op refresh").contains("name=小金 | office=财务共享办公室 | position=应付会计 | totalcount=10 |"));
        r.run("set officefilter 3");
        String out = r.run("op refresh");
        assertTrue(out.contains("[report reportlistap] 0 rows;") && !out.contains("skillimg1"), out);
    }

    @Test
    void selfIntroductionPlaysTheAudioWithoutAutoplayAndShowsPictureAndText() throws IOException {
        Runner r = runner();
        String out = selfIntroduce(34, "2", false);
        // For interactType 2 with autoInteract false, the video panel is hidden, the client is
        // told not to autoplay the audio, and the audio source is the file URL of e34.mp3. The
        // picture and the text are filled too.
        assertTrue(out.contains("[visible] videoflex = false\n[client] u {\"k\":\"audioap\",\"autoPlay\":false}\n[audio audioap] "
                + FATVSFileHelper.getUrlByPath("/fatvs/media/e34.mp3") + "\n[value] picturefield = http://cdn/4b.png\n"
                + "[value] information = 大家好"), out);
        // The play control starts the audio, since autoplay was off.
        assertTrue(r.run("click playvectorap").contains("[audio audioap] play"));
    }

    @Test
    void selfIntroductionShowsVideoOrPictureByInteractType() throws IOException {
        runner();
        String out = selfIntroduce(31, "1", true);
        // Type 1 hides the picture and audio panels and sets the video, with no client call even
        // though autoInteract is true. Type 3 hides the video and audio panels and shows the
        // picture.
        assertTrue(out.contains("[visible] pictureflex, audioflex = false\n[video videoap] "
                + FATVSFileHelper.getUrlByPath("/fatvs/media/e31.mp4")) && !out.contains("[client]"), out);
        assertFalse(out.contains("picturefield"), out);
        out = selfIntroduce(31, "3", true);
        assertTrue(out.contains("[visible] videoflex, audioflex = false\n"
                + "[value] picturefield = http://fatvs.demo/ierp/images/b.png"), out);
    }

    @Test
    void testVideoFormPlaysTheGivenUrl() throws IOException {
        // The videourl parameter from the open command becomes the video source, and the video is
        // then played.
        String out = runner().run("open fatvs_testvideo videourl=http://m.local/v.mp4");
        assertTrue(out.contains("[video videoap] http://m.local/v.mp4\n[video videoap] play"), out);
    }
}
