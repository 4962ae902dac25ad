/*
 * Checks the office list and the office form by running commands through a Runner. The data comes
 * from a JSON file whose @MONTH is set to the current month. The list test opens the list behind
 * the licence check and reads the per-office skill counts and savings. The form tests cover save
 * numbering and closing, and the cancel confirmation.
 */
package kd.fi.fatvs.formplugin.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import standin.Host;
import standin.Runner;
import standin.Store;

/** The office list and the office form, driven through the runner. */
class OfficePluginsTest {

    private static Runner runner() throws IOException {
        String data = new String(OfficePluginsTest.class.getResourceAsStream("/issue3/home.json").readAllBytes(),
                StandardCharsets.UTF_8);
        // @MONTH becomes the first day of the current month, so month-bound records always fall in
        // the month being shown.
        return new Runner(data.replace("@MONTH", new SimpleDateFormat("yyyy-MM-01").format(new Date())));
    }

    @Test
    void listIsRefusedAndBehindTheCheckShowsSkillsAndSavingsInTenThousands() throws IOException {
        // The licence check refuses the plain open, so the list is reopened through
        // Host.openBehindCheck.
        String out = runner().run("open fatvs_office list");
        assertTrue(out.startsWith("[refused] 数字员工办公室: 未获得特性“PRO_FATVS”的许可"), out);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("fatvs_office");
        Host.openBehindCheck(param);
        out = Host.take();
        // skillcount is shown as a fraction, such as 2/3. An office with no skills shows 0/0 and
        // zero savings.
        assertTrue(out.contains("#0 number=OF01 | name=财务共享办公室 | skillcount=2/3 | saveefficiency=0 | saveamount=1.8"), out);
        assertTrue(out.contains("#1 number=OF02 | name=税务办公室 | skillcount=1/1 | saveefficiency=4 | saveamount=12.35"), out);
        assertTrue(out.contains("#2 number=OF03 | name=空办公室 | skillcount=0/0 | saveefficiency=0 | saveamount=0"), out);
    }

    @Test
    void existingOfficeShowsCountsAndSaveTakesTheNextSeqShowAndCloses() throws IOException {
        Runner r = runner();
        String out = r.run("open fatvs_office pk=1");
        // An existing office locks its number and shows its counts.
        assertTrue(out.contains("[enable] number = false") && out.contains("[value] skillcount = 2/3")
                && out.contains("[value] employeecount = 2"), out);
        out = r.run("op save");
        // Saving gives seqshow the next value, 8, writes it to the store, and closes the form.
        assertTrue(out.contains("[value] seqshow = 8") && out.contains("[close] fatvs_office"), out);
        assertEquals(8, Store.get().load("fatvs_office", 1).getInt("seqshow"));
    }

    @Test
    void cancelAsksOnlyAfterAChangeAndQuitsOnYes() throws IOException {
        Runner r = runner();
        r.run("open fatvs_office pk=2");
        r.run("set description 说明");
        String out = r.run("click btncancel");
        // Cancel asks for confirmation only after a change, with "quit" and "back to editing"
        // choices.
        assertTrue(out.contains("[confirm] 检测到您有更改内容，是否不保存直接退出？") && out.contains("[直接退出, 返回编辑] (OKCancel)"), out);
        // Answering no prints nothing and leaves the form open.
        assertEquals("", r.run("answer no"));
        r.run("click btncancel");
        assertTrue(r.run("answer yes").contains("[close] fatvs_office"));
        r.run("open fatvs_office pk=3");
        // An unchanged office closes at once on cancel.
        assertEquals("[close] fatvs_office\n", r.run("click btncancel"));
    }
}
