/*
 * Tests the position card page, the position form and the source-system forms by feeding text
 * commands to a Runner built from the bd.json resource and matching fragments of the text it
 * prints. Some tests also read or edit records through Store between commands, so the pages must
 * pick up changes made outside them. runner(true) differs from runner(false) only in granting one
 * permission, which decides whether the name link opens a position for editing or read-only. The
 * last test needs no Runner and checks that SerializationUtil rebuilds QFilter lists from JSON.
 */
package kd.fi.fatvs.formplugin.bd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;
import kd.fi.fatvs.common.utils.SerializationUtil;
import standin.Host;
import standin.Runner;
import standin.Store;

/** The position card page, the position form and the source system, driven through the runner. */
class BdPluginsTest {

    /**
     * Reads /bd.json as UTF-8 text and, when modifyPermission is true, replaces the exact text
     * "permissions": [] with a list holding one fatvs_position_list permission entry.
     * String.replace only matches that spelling, so if the resource wrote the empty array any
     * other way the test would silently run without the permission.
     */
    private static Runner runner(boolean modifyPermission) throws IOException {
        String data = new String(BdPluginsTest.class.getResourceAsStream("/bd.json").readAllBytes(),
                StandardCharsets.UTF_8);
        if (modifyPermission) {
            data = data.replace("\"permissions\": []", "\"permissions\": [\"fatvs_position_list:4715a0df000000ac\"]");
        }
        return new Runner(data);
    }

    @Test
    void cardPageShowsEnabledOfficesWithCountsAndListsTheFirstOfficesPositions() throws IOException {
        String out = runner(false).run("open fatvs_position_list");
        // Card rows print unlockskillnum as two numbers split by a slash, and recruitsnum as a
        // count, for each enabled office in order.
        assertTrue(out.contains("#0 id=1 | officeame=财务共享办公室 | unlockskillnum=2/4 | recruitsnum=1"), out);
        assertTrue(out.contains("#1 id=2 | officeame=税务办公室 | unlockskillnum=1/2 | recruitsnum=0"), out);
        // The disabled office's name must be absent, and so must 税务会计, a position of office 2,
        // because only the first office's positions are listed.
        assertFalse(out.contains("停用办公室") || out.contains("税务会计"), out);
        // The fragment spans three printed lines, so it also checks the order: card row 0 is
        // selected first, then the list is filled with two rows starting at P01.
        assertTrue(out.contains("[select entryentity] rows [0]\n[list billlistap1] 2 rows\n  #0 number=P01"), out);
    }

    @Test
    void clickingAnOfficeListsItsPositionsOnly() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position_list");
        // Row 1 is the second card, office 2. The list is rebuilt for that office, and office 1's
        // name must not appear in the output.
        String out = r.run("row entryentity 1");
        assertTrue(out.contains("[list billlistap1] 2 rows") && out.contains("name=税务会计"), out);
        assertFalse(out.contains("财务共享办公室"), out);
    }

    @Test
    void searchNarrowsTheListAndStaysWhenAnotherOfficeIsClicked() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position_list");
        // The search text stays applied after another card is clicked. Office 2 has no position
        // matching it, so the list shows 0 rows, and an empty search brings back office 2's two
        // rows.
        String out = r.run("search filtercontainerap 应付");
        assertTrue(out.contains("[list billlistap1] 1 rows") && out.contains("name=应付会计"), out);
        out = r.run("row entryentity 1");
        assertTrue(out.contains("[list billlistap1] 0 rows"), out);
        out = r.run("search filtercontainerap ");
        assertTrue(out.contains("[list billlistap1] 2 rows") && out.contains("name=税务会计"), out);
    }

    @Test
    void refreshRebuildsTheCardsWithTheSameCardSelected() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position_list");
        r.run("row entryentity 1");
        // Removing employee 31 straight from Store drops office 1's recruitsnum from 1 to 0 after
        // refresh. This shows the counts are recomputed, while the selected card stays at row 1.
        Store.get().delete("fatvs_employee", 31);
        String out = r.run("op refresh");
        assertTrue(out.contains("officeame=财务共享办公室 | unlockskillnum=2/4 | recruitsnum=0"), out);
        assertTrue(out.contains("[select entryentity] rows [1]\n[list billlistap1] 2 rows"), out);
    }

    @Test
    void addedPositionCarriesTheOfficeAndRefreshesTheListAfterSave() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position_list");
        r.run("row entryentity 1");
        // With card row 1 selected, addnew passes fatvs_office_id=2 as a custom parameter, and the
        // new form shows that office in its office field.
        String out = r.run("op addnew");
        assertTrue(out.contains("params={fatvs_office_id=2}") && out.contains("[value] office = 税务办公室"), out);
        r.run("set name 税务专员");
        // Saving with only a name filled gives the required-field tip for 编码, the number field.
        // The save only goes through once number P05 is set.
        assertTrue(r.run("op save").contains("[tip] 请填写“编码”。"));
        r.run("set number P05");
        r.run("op save");
        // Closing the position form after a successful save refreshes the list from 2 to 3 rows.
        out = r.run("close");
        assertTrue(out.contains("[list billlistap1] 3 rows") && out.contains("name=税务专员"), out);
    }

    @Test
    void nameLinkOpensEditableWithThePermissionAndReadOnlyWithout() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_position_list");
        String out = r.run("hyperlink billlistap1 name 0");
        // With the permission, the name link opens the position in EDIT status with the office
        // field disabled.
        assertTrue(out.contains("[open] fatvs_position (虚拟职位) status=EDIT") && out.contains("[enable] office = false"), out);

        r = runner(false);
        r.run("open fatvs_position_list");
        out = r.run("hyperlink billlistap1 name 0");
        // Without the permission, the same link prints a no-modify-permission tip and opens the
        // form in VIEW status, where typing a value throws.
        assertTrue(out.contains("[tip] 无“虚拟职位”的“修改”权限，请联系管理员。"), out);
        assertTrue(out.contains("status=VIEW"), out);
        // r was reassigned above, so it is not effectively final; the lambda needs this copy to
        // capture.
        Runner view = r;
        assertThrows(IllegalStateException.class, () -> view.run("set name 改名"));
    }

    @Test
    void officeChangeClearsSkillsAndSkillF7OffersOnlyFreeSkillsOfTheOffice() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position pk=21");
        // Skill 11 is this position's own, 12 and 16 are free; 13 is distributed; 14/15 are another office's.
        String out = r.run("f7 refskill");
        // Of the five skills named in the comment above, only 11, 12 and 16 are offered, which
        // gives 3 rows.
        assertTrue(out.contains("[list billlistap] 3 rows"), out);
        assertTrue(out.contains("name=发票查验") && out.contains("name=银行对账") && out.contains("name=费用审核"), out);
        r.run("close");
        // Once the position exists, its office field cannot be typed into, and the Runner answers
        // with the disabled message alone.
        assertEquals("[disabled] office can't be typed into\n", r.run("set office 2"));
        // A new position: skills held by other positions (P04 holds none) are not offered.
        r.run("open fatvs_position");
        r.run("set office 1");
        out = r.run("f7 refskill");
        // A new position in office 1 is offered only 2 skills, because it holds none of its own.
        assertTrue(out.contains("[list billlistap] 2 rows") && out.contains("name=银行对账"), out);
        r.run("pick 0");
        out = r.run("set office 2");
        // Changing the office after a skill is picked empties refskill, and the skill F7 for
        // office 2 then offers nothing.
        assertTrue(out.contains("[value] refskill = []"), out);
        out = r.run("f7 refskill");
        assertTrue(out.contains("[list billlistap] 0 rows"), out);
    }

    @Test
    void deleteTipsConfirmsKeepsHeldPositionsAndListsThem() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position_list");
        // Delete with no rows selected only tips. With two rows selected it first asks for
        // confirmation, showing the count, and answering no prints nothing.
        assertTrue(r.run("op delete").contains("[tip] 请选择要执行的数据。"));
        r.run("select billlistap1 0,1");
        assertTrue(r.run("op delete").contains("[confirm] 删除选中的2条记录后将无法恢复"));
        assertEquals("", r.run("answer no"));
        r.run("op delete");
        String out = r.run("answer yes");
        // Position 21 is held by an employee, so only 22 is deleted. The result label counts 2
        // records, 1 succeeded and 1 failed, and the content names the holder of 应付会计.
        assertTrue(out.contains("[deleted] fatvs_position 22") && !out.contains("[deleted] fatvs_position 21"), out);
        assertTrue(out.contains("[label describe] 共2条单据，删除成功1条，失败1条"), out);
        assertTrue(out.contains("[value] content = 应付会计：数字员工小金已经入职到虚拟职位应付会计，不能被删除。"), out);
        assertTrue(out.contains("[list billlistap1] 1 rows"), out);
        assertNull(Store.get().load("fatvs_position", 22));
    }

    @Test
    void deletingUnheldPositionsOnlyShowsSuccess() throws IOException {
        Runner r = runner(false);
        r.run("open fatvs_position_list");
        // List row 1 is P02 (position 22), which no employee holds. Deleting it shows the plain
        // success message and never opens fatvs_resultshow.
        r.run("select billlistap1 1");
        r.run("op delete");
        String out = r.run("answer yes");
        assertTrue(out.contains("[success] 删除成功。") && !out.contains("fatvs_resultshow"), out);
    }

    @Test
    void deleteRefusedByTheOperationShowsItsErrorAndNoSuccess() throws IOException {
        Runner r = runner(false);
        // A fatvs_warndetail record that points at position 22 makes the delete operation refuse
        // it with a referenced-by-other-data error, and no success message is printed.
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("fatvs_warndetail");
        detail.set("position", 22L);
        Store.get().save(detail);
        r.run("open fatvs_position_list");
        r.run("select billlistap1 1");
        r.run("op delete");
        String out = r.run("answer yes");
        assertTrue(out.contains("[error] P02： 已被其他数据引用，不能删除。") && !out.contains("[success]"), out);
    }

    @Test
    void sourceSystemListIsRefusedAndEditFormLocksNumber() throws IOException {
        Runner r = runner(false);
        // Opening the source-system list through the Runner is refused by the PRO_FATVS licence
        // check. The edit form for record 41 still opens, with its number field disabled.
        assertTrue(r.run("open fatvs_sourcesystem list")
                .contains("[refused] 源系统: 未获得特性“PRO_FATVS”的许可，请联系管理员。"));
        String out = r.run("open fatvs_sourcesystem pk=41");
        assertTrue(out.contains("[enable] number = false") && out.contains("number=ERP"), out);
    }

    @Test
    void sourceSystemListBehindTheCheckListsRecords() throws IOException {
        // The Runner is built here only for its side effects. Host.openBehindCheck then shows the
        // list as if the licence check had passed, and Host.take returns what was printed.
        runner(false);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("fatvs_sourcesystem");
        IFormView view = Host.openBehindCheck(param);
        assertTrue(Host.take().contains("#0 number=ERP | name=企业资源计划"));
        // checkLicense4New returns false for this view and prints the licence tip, which the next
        // take picks up.
        assertFalse(FatvsLicenseUtil.checkLicense4New("PRO_FATVS", view));
        assertTrue(Host.take().contains("[tip] 未获得特性“PRO_FATVS”的许可"));
    }

    @Test
    void fastFiltersSurviveTheJsonRoundTrip() {
        Date day = new Date(1700000000000L);
        // The first filter has a nested or, and an and with a Date value. The second filter is
        // plain, so the round trip covers both kinds.
        QFilter filter = new QFilter("name", "like", "%会计%").or("number", "in", List.of("P01", "P02"));
        filter.and(new QFilter("createtime", ">=", day));
        List<QFilter> back = SerializationUtil.fromQFilterListJson(
                SerializationUtil.toQFilterListJson(List.of(filter, new QFilter("office", "=", 1L))));
        assertEquals(2, back.size());
        assertEquals(filter.toString(), back.get(0).toString());
        // The createtime filter is the second nest, after the or. Its value must come back as an
        // equal Date, not as a string or a number.
        assertEquals(day, back.get(0).getNests().get(1).getFilter().getValue());
        assertEquals("office = 1", back.get(1).toString());
        // A null JSON string gives an empty list, not an exception.
        assertTrue(SerializationUtil.fromQFilterListJson(null).isEmpty());
    }
}
