/*
 * Drives the warning user group list page and the group edit form by sending text commands to a
 * Runner built from the groups.json resource, then checks the text each command prints: grids,
 * lists, values, tips, opens, saves and deletes. Most tests first open the list page through
 * page(), and the printed output is passed as the failure message. Host.active() reaches the model
 * of the form now on top and Store.get() reaches the in-memory records, so tests can check state
 * the output does not show.
 */
package kd.fi.fatvs.formplugin.warn.user.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Runner;
import standin.Store;

/** The warning user group card page and the group form, driven through the runner. */
class WarnUserGroupTest {

    /**
     * Expected fields of the G02 card, which is card #0 when the page opens, so the assertions
     * splice it between the row marker and userenable.
     */
    private static final String G02 = "usergroupid=22 | usergroupnumber=G02 | usergroupname=税务预警组";

    /**
     * Reads groups.json as UTF-8 on every call, so each Runner gets its own copy of the text. With
     * modifyPermission false, every occurrence of "fatvs_warnusergourp_list:" (matched as it
     * stands) becomes "none:". The permission test depends on this to get a view-only form.
     */
    private static Runner runner(boolean modifyPermission) throws IOException {
        String data = new String(WarnUserGroupTest.class.getResourceAsStream("/warnusergroup/groups.json")
                .readAllBytes(), StandardCharsets.UTF_8);
        return new Runner(modifyPermission ? data : data.replace("fatvs_warnusergourp_list:", "none:"));
    }

    /**
     * The shared start of most tests: the list page with modify permission, its opening output
     * discarded.
     */
    private static Runner page() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_warnusergourp_list");
        return r;
    }

    @Test
    void cardsListMembersOfTheSelectedGroupAndSearchNarrowsThem() throws IOException {
        Runner r = runner(true);
        // Opening shows the three cards in stored order and selects card #0, so the member list
        // shows only G02's single member.
        String out = r.run("open fatvs_warnusergourp_list");
        assertTrue(out.contains("#0 id=0 | " + G02 + " | userenable=1"), out);
        assertTrue(out.contains("#2 id=0 | usergroupid=23 | usergroupnumber=G03 | usergroupname=停用组 | userenable=0"), out);
        assertTrue(out.contains("[list billlistap1] 1 rows\n  #0 user=王五 | department=税务部 | position=税务经理"), out);
        // the part-time job of 李四 is skipped: his main job gives the department and position
        out = r.run("row entryentity 1");
        assertTrue(out.contains("#0 user=李四 | department=财务部 | position=会计"), out);
        // A plain search text narrows the cards to group 21, and the member list follows that
        // card, now listing its two members.
        out = r.run("search filtercontainerap 财务");
        assertTrue(out.contains("[grid entryentity] 1 rows\n  #0 id=0 | usergroupid=21"), out);
        assertTrue(out.contains("[list billlistap1] 2 rows"), out);
    }

    @Test
    void enableFilterAskingForEmptyMatchesNoGroupAndAnEmptySearchShowsAllAgain() throws IOException {
        Runner r = page();
        // enable=0 keeps only the disabled card G03.
        String out = r.run("search filtercontainerap enable=0");
        assertTrue(out.contains("[grid entryentity] 1 rows\n  #0 id=0 | usergroupid=23"), out);
        // EMPTY asks for groups with no enable value. None exist here, so both the card grid and
        // the member list become empty.
        out = r.run("search filtercontainerap enable=EMPTY");
        assertEquals(0, Host.active().getModel().getEntryRowCount("entryentity"));
        assertTrue(out.contains("[list billlistap1] 0 rows"), out);
        // A search with no text clears the filter and brings back all three cards.
        out = r.run("search filtercontainerap");
        assertTrue(out.contains("[grid entryentity] 3 rows"), out);
    }

    @Test
    void newGroupFillsDepartmentAndPositionAndComesBackFirstAfterSave() throws IOException {
        Runner r = page();
        assertTrue(r.run("op new").contains("[open] fatvs_warnusergroup (预警用户组) status=ADDNEW MainNewTabPage"));
        // Saving an empty new form reports both required header fields, each on its own line, and
        // nothing else.
        assertEquals("[tip] 请填写“编码”。\n[tip] 请填写“名称”。\n", r.run("op save"));
        r.run("set number G04");
        r.run("set name 新组");
        // Even with the header filled, a group with no user rows is refused.
        assertTrue(r.run("op save").contains("[tip] 用户信息不能为空。"));
        r.run("op newentry");
        r.run("f7 user 0");
        // Picking the first user of the F7 list fills the row's department and position from that
        // user's main job.
        String out = r.run("pick 0");
        assertTrue(out.contains("[value] department[0] = 财务部") && out.contains("[value] position[0] = 会计"), out);
        out = r.run("set user[0] null");
        assertTrue(out.contains("[value] department[0] = null"), out);
        // The row-level required check counts rows from 1, so row index 0 is reported as row 1.
        assertEquals("[tip] 第1行：请填写“用户”。\n", r.run("op save"));
        // The user is set by id; the save then stores the group as record 24.
        r.run("set user[0] 12");
        out = r.run("op save");
        assertTrue(out.contains("[saved] fatvs_warnusergroup 24"), out);
        // Closing after a save reloads the page. The new group is card #0, ahead of the three
        // older ones, and it is selected: the member list shows user 12, just added.
        out = r.run("close");
        assertTrue(out.contains("[grid entryentity] 4 rows\n  #0 id=0 | usergroupid=24 | usergroupnumber=G04"), out);
        assertTrue(out.contains("[list billlistap1] 1 rows\n  #0 user=王五"), out);
    }

    @Test
    void numberLinkOpensTheClickedGroupEditableOnlyWithThePermission() throws IOException {
        Runner r = page();
        // Row 1 is G01 (group 21), and the link on its number opens that group for edit.
        String out = r.run("hyperlink entryentity usergroupnumber 1");
        assertTrue(out.contains("[open] fatvs_warnusergroup (预警用户组) status=EDIT"), out);
        assertTrue(out.contains("number=G01"), out);
        // a stored row without department gets it from the user, and the form stays unchanged
        assertTrue(out.contains("[value] department[1] = 税务部"), out);
        assertFalse(Host.active().getModel().getDataChanged());
        // closing without a save reloads nothing
        assertFalse(r.run("close").contains("[grid"));

        // Without the permission, the same kind of link opens G02 in view mode and reports the
        // missing edit right.
        r = runner(false);
        r.run("open fatvs_warnusergourp_list");
        out = r.run("hyperlink entryentity usergroupnumber 0");
        assertTrue(out.contains("status=VIEW") && out.contains("number=G02")
                && out.contains("[error] 无“预警用户组”的“修改”权限，请联系管理员。"), out);
    }

    @Test
    void emptyUserRowsBindAndAUserWithOnlyPartTimeJobsClearsTheRow() throws IOException {
        // Patches the data text to append an empty row to group 21's user entry and to insert user
        // 13, whose only job is part-time, ahead of user 12. String.replace changes nothing when
        // its target is absent, so these targets must match the resource text exactly.
        String data = new String(WarnUserGroupTest.class.getResourceAsStream("/warnusergroup/groups.json")
                .readAllBytes(), StandardCharsets.UTF_8)
                .replace("\"position\": \"会计\"}, {\"user\": 12}]", "\"position\": \"会计\"}, {\"user\": 12}, {}]")
                .replace("{\"id\": 12, \"number\": \"U02\"", "{\"id\": 13, \"number\": \"U03\", \"name\": \"赵六\", \"entryentity\": "
                        + "[{\"dpt\": 2, \"position\": \"兼职审核\", \"ispartjob\": true}]}, {\"id\": 12, \"number\": \"U02\"");
        Runner r = new Runner(data);
        // Opens group 21's form directly by pk, without the list page. The empty row must load
        // alongside the stored ones.
        String out = r.run("open fatvs_warnusergroup pk=21");
        assertTrue(out.contains("[value] department[1] = 税务部") && out.contains("[fields] number=G01"), out);
        // User 13 has no main job, so choosing it sets department and position to null instead of
        // using the part-time job.
        out = r.run("set user[0] 13");
        assertTrue(out.contains("[value] department[0] = null") && out.contains("[value] position[0] = null"), out);
    }

    @Test
    void deleteGivesTheTipsThenDeletesAfterConfirm() throws IOException {
        Runner r = page();
        // G02 is used by a warning scheme
        assertTrue(r.run("op delete").contains("[tip] 存在引用不允许删除。"));
        // Row 2 is the disabled G03, and disabled data cannot be deleted.
        r.run("row entryentity 2");
        assertTrue(r.run("op delete").contains("[tip] 数据已经禁用，不能删除。"));
        // Group 21 passes both checks and asks for confirmation. Answering no deletes nothing.
        r.run("row entryentity 1");
        assertTrue(r.run("op delete").contains("[confirm] 删除选中的记录后将无法恢复，确定要删除该记录吗？"));
        assertFalse(r.run("answer no").contains("[deleted]"));
        r.run("op delete");
        // Answering yes removes record 21 from the store and drops its card, leaving two. The
        // selection moves to card #0, G02, whose single member is listed.
        String out = r.run("answer yes");
        assertTrue(out.contains("[deleted] fatvs_warnusergroup 21") && out.contains("[success] 删除成功。"), out);
        assertNull(Store.get().load("fatvs_warnusergroup", 21));
        assertEquals(2, Host.active().getModel().getEntryRowCount("entryentity"));
        assertTrue(out.contains("[list billlistap1] 1 rows\n  #0 user=王五"), out);
        // A search that matches no group leaves nothing selected, so delete asks the user to pick
        // data.
        r.run("search filtercontainerap 无此组");
        assertTrue(r.run("op delete").contains("[tip] 请选择要执行的数据。"));
    }

    @Test
    void disableAndEnableChangeTheStateAndPutTheGroupFirst() throws IOException {
        Runner r = page();
        r.run("row entryentity 1");
        // Disabling group 21 stores enable "0" and moves its card to the top, so row 0 now holds
        // id 21 with userenable 0.
        String out = r.run("op disable");
        assertTrue(out.contains("[success] 禁用成功。") && out.contains("[value] userenable[0] = 0"), out);
        assertEquals("0", Store.get().load("fatvs_warnusergroup", 21).getString("enable"));
        assertEquals(21L, Host.active().getModel().getValue("usergroupid", 0));
        // Repeating an operation on a group already in that state only gives a tip.
        assertTrue(r.run("op disable").contains("[tip] 数据已为禁用状态。"));
        out = r.run("op enable");
        assertTrue(out.contains("[success] 启用成功。") && out.contains("[value] userenable[0] = 1"), out);
        assertTrue(r.run("op enable").contains("[tip] 数据已为可用状态。"));
        // the re-inserted card keeps a Long id: the member list still filters on it
        assertTrue(r.run("row entryentity 0").contains("#0 user=李四"));
    }

    @Test
    void disablingUnderAnEnabledFilterDropsTheCard() throws IOException {
        Runner r = page();
        r.run("search filtercontainerap enable=1");
        // Disables the selected card #0, G02. The enabled-only filter then drops it, leaving group
        // 21 alone and selected with its two members listed.
        String out = r.run("op disable");
        assertTrue(out.contains("[success] 禁用成功。") && out.contains("[list billlistap1] 2 rows"), out);
        assertEquals(1, Host.active().getModel().getEntryRowCount("entryentity"));
        assertEquals(21L, Host.active().getModel().getValue("usergroupid", 0));
    }

    @Test
    void refreshReloadsTheCards() throws IOException {
        Runner r = page();
        // Deletes G03 straight from the store. Refresh must read the store again, not reuse the
        // cards already shown.
        Store.get().delete("fatvs_warnusergroup", 23);
        String out = r.run("op refresh");
        assertTrue(out.contains("[grid entryentity] 2 rows") && !out.contains("G03"), out);
        // After the reload, row 0 is selected again and the member list follows it.
        assertTrue(out.contains("[select entryentity] rows [0]\n[list billlistap1] 1 rows"), out);
    }
}
