/*
 * Drives the interaction forms through a Runner built from one JSON data file, and checks the text
 * each command prints. The Runner is fed one-line commands such as "open", "set", "click", "event"
 * and "answer". The file covers scene lists and scene selection, PC and smart scenes, the smart
 * screen and its chat robot, and the interaction slide page. Several tests build a second Runner
 * with edited data to reach one branch. Each Runner starts from the data it is given, so a test
 * that swaps `r` also swaps that data.
 */
package kd.fi.fatvs.formplugin.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.formplugin.util.FATVSFormPluginUtil;
import standin.Host;
import standin.Runner;
import standin.Store;

/** Interaction scenes, scene selection, the smart screen with its chat robot and the interaction slide page. */
class InteractionPluginsTest {

    /**
     * An iframe message asking the slide page to open employee 31. Several tests send it to fill
     * the page for one employee.
     */
    private static final String OPEN_31 = "event iframeap {\"content\":{\"msgType\":\"openEmployee\",\"employeeId\":31}}";

    /** The test data with today's date; pairs of texts to replace in it follow. */
    private static Runner runner(String... replace) throws IOException {
        // Every TODAY in the resource becomes the current ISO date, so date-bound data always
        // counts as today. A missing resource gives a null stream, and the chained readAllBytes
        // then throws NullPointerException.
        String data = new String(InteractionPluginsTest.class.getResourceAsStream("/issue8/interaction.json")
                .readAllBytes(), StandardCharsets.UTF_8).replace("TODAY", LocalDate.now().toString());
        // Arguments are read in order as (target, replacement) pairs. With an odd count, replace[i
        // + 1] runs past the end and throws ArrayIndexOutOfBoundsException. Each replace touches
        // every occurrence, and a later pair sees the text left by earlier ones.
        for (int i = 0; i < replace.length; i += 2) {
            data = data.replace(replace[i], replace[i + 1]);
        }
        return new Runner(data);
    }

    /**
     * Reopens the scene list as a bos_list of fatvs_interactscene through Host.openBehindCheck.
     * The tests use this after a plain open is refused for the missing licence.
     */
    private static void sceneListBehindCheck() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("fatvs_interactscene");
        Host.openBehindCheck(param);
        // The text Host.take returns for this opening is dropped, so the next run call's output
        // starts clean.
        Host.take();
    }

    /** The content posted to the iframe page with that message type. */
    private static JSONObject posted(String out, String type) {
        // Only the first matching post is used. If no line carries the prefix, orElseThrow fails
        // the test with NoSuchElementException.
        String line = out.lines().filter(l -> l.startsWith("[post iframeap] " + type + " ")).findFirst().orElseThrow();
        // The JSON body is whatever follows "[post iframeap] <type> " on that line.
        return JSON.parseObject(line.substring(("[post iframeap] " + type + " ").length()));
    }

    private static String smartEvent(String msgType, String more) {
        // `more` is spliced in after msgType, so it must be empty or begin with a comma.
        return "event iframeap {\"content\":{\"msgType\":\"" + msgType + "\"" + more + "}}";
    }

    @Test
    void sceneListIsLicenceGatedAndBehindItNewChoosesASceneAndShowdemoOpensTheDemo() throws IOException {
        Runner r = runner();
        // A plain open stops at the PRO_FATVS feature check, and the list only appears after
        // sceneListBehindCheck.
        assertTrue(r.run("open fatvs_interactscene list").startsWith("[refused] 交互场景: 未获得特性“PRO_FATVS”的许可"));
        sceneListBehindCheck();
        // a link clicked first opens the scene
        assertTrue(r.run("hyperlink billlistap number 0").startsWith("[open] fatvs_interactscene (交互场景) status=EDIT"));
        r.run("close");
        // `contains`, not `startsWith`, because other lines may come before the demo form's open
        // line.
        assertTrue(r.run("item showdemo showdemo").contains("[open] fatvs_demoshow (交互场景演示) status=ADDNEW Modal"));
        r.run("close");
        // Both checks are needed: "new" must open the scene chooser modally, and must not jump
        // straight to a scene form.
        String out = r.run("op new");
        assertTrue(out.startsWith("[open] fatvs_sceneselection (选择交互场景) status=ADDNEW Modal"), out);
        assertFalse(out.contains("[open] fatvs_interactscene "), out);
    }

    @Test
    void sceneSelectionOffersThreeCardsAndOpensAnEnabledChosenSceneThroughTheList() throws IOException {
        Runner r = runner();
        sceneListBehindCheck();
        String out = r.run("op new");
        // Exactly three cards are expected, and the mobile one must be absent.
        assertTrue(out.contains("textfield[0] = PC端") && out.contains("textfield[1] = 一体机")
                && out.contains("textfield[2] = 智慧大屏") && !out.contains("移动端"), out);
        assertTrue(out.contains("imageap[2] = http://fatvs.example/ierp/icons/pc/other/cwy_zhdp2__240_240.png"), out);
        // Confirming before any row is picked gives a tip instead of opening anything.
        assertEquals("[tip] 请选择交互场景。\n", r.run("click btnok"));
        r.run("row entryentity 2");
        // Row 2, the smart screen card, needs its own PRO_FATVS_SS licence on top of PRO_FATVS.
        assertEquals("[tip] 未获得特性“PRO_FATVS_SS”的许可，请联系管理员。\n", r.run("click btnok"));
        // The 一体机 card (row 1) is disabled: the user can't choose it.
        assertEquals("[disabled] entryentity[1] can't be chosen\n", r.run("row entryentity 1"));
        // Row 0, the PC card, passes every check. Confirming it opens the scene in a new main tab
        // with scene=1 and closes the chooser.
        r.run("row entryentity 0");
        out = r.run("click btnok");
        assertTrue(out.startsWith("[open] fatvs_interactscene (交互场景) status=ADDNEW MainNewTabPage params={scene=1}"), out);
        assertTrue(out.contains("[close] fatvs_sceneselection"), out);
        // After the chooser closes, the newly opened scene form is the active view.
        assertEquals("fatvs_interactscene", Host.active().getFormShowParameter().getFormId());
    }

    @Test
    void pcSceneHidesUsedEmployeesAndTheEmployeeGivesTheInteractionTypes() throws IOException {
        Runner r = runner();
        // A new PC scene (scene=1) hides the smart and all-in-one panels and requires the
        // self-introduction. It also locks row 6 of the parameter grid, the pitch setting.
        String out = r.run("open fatvs_interactscene scene=1");
        assertTrue(out.contains("[visible] smartflx, aiointeractionflex = false")
                && out.contains("[must input] selfintroduction = true") && out.contains("[enable] paramvalue[6] = false")
                && out.contains("#6 id=0 | paramname=pitch | paramvalue=50 | description=音调（0-100）"), out);
        r.run("set interactsort 0");
        out = r.run("f7 employee");
        // The employee F7 lists only two rows. The employee already used by another scene is left
        // out.
        assertTrue(out.contains("[list billlistap] 2 rows") && !out.contains("小银"), out);
        // The interaction type combo is rebuilt from the chosen employee: picking row 1 offers
        // types 2 and 3, employee 32 offers only 3, and clearing the employee disables the field.
        assertTrue(r.run("pick 1").contains("[combo interacttype] [2:语音交互, 3:图片交互]"));
        assertTrue(r.run("set employee 32").contains("[combo interacttype] [3:图片交互]"));
        assertTrue(r.run("set employee null").contains("[enable] interacttype = false"));
        // Sort 1 swaps which field is mandatory, from the self-introduction to the personal
        // profile.
        assertEquals("[value] interactsort = 1\n[must input] selfintroduction = false\n[must input] personalprofile = true\n",
                r.run("set interactsort 1"));
        // A stored scene of sort 1 asks for the profile, not the self-introduction.
        r = runner("\"interactsort\": \"0\"", "\"interactsort\": \"1\"");
        assertTrue(r.run("open fatvs_interactscene pk=81").contains("[must input] selfintroduction = false"));
        // Saving without the profile stops at that check.
        assertEquals("[tip] 请填写“个人简介”。\n", r.run("op save"));
    }

    @Test
    void savedPcSceneRequestsTheSelfIntroductionThatPreviewShows() throws IOException {
        Runner r = runner();
        r.run("open fatvs_interactscene scene=1");
        // Preview needs a saved scene, so an unsaved form only gives a tip.
        assertEquals("[tip] 请先保存交互场景。\n", r.run("item tbmain preview"));
        for (String line : new String[] {"set interactsort 0", "set employee 33", "set interacttype 2",
            "set selfintroduction 我是小铜", "set number PC02"}) {
            r.run(line);
        }
        // Saving the scene also saves employee 33, and preview afterwards shows the stored
        // self-introduction with no message box.
        assertTrue(r.run("op save").contains("[saved] fatvs_employee 33"));
        String out = r.run("item tbmain preview");
        assertTrue(out.contains("[open] fatvs_selfintroduce") && out.contains("selfIntroduceText=我是小铜")
                && !out.contains("[message]"), out);
    }

    @Test
    void smartSceneMirrorsDescribeFollowsItsNumberAndChecksMandatoryFieldsAndPagesOnSave() throws IOException {
        Runner r = runner();
        String out = r.run("open fatvs_interactscene_sc pk=82");
        assertTrue(out.contains("[must input] robotid = true") && out.contains("[must input] title = true"), out);
        // Editing row 0 of describe_tag is copied into the describe entry on the model.
        r.run("set describe_tag[0] 新的描述");
        assertEquals("新的描述", Host.active().getModel().getValue("describe", 0));
        // Changing the number rebuilds accaddress from the base url plus the scene number, so S02
        // ends in scenenum=S02. Preview then opens exactly that address.
        assertTrue(r.run("set number S02").contains("[value] accaddress = "
                + "http://fatvs.example/ierp?formId=fatvs_smartscreen&scenenum=S02"));
        assertEquals("[open url] http://fatvs.example/ierp?formId=fatvs_smartscreen&scenenum=S02\n",
                r.run("item tbmain preview"));
        String f7 = r.run("f7 employee");
        // The smart scene's employee F7 shows a single candidate.
        assertTrue(f7.contains("[list billlistap] 1 rows") && f7.contains("name=小金"), f7);
        // scene=4 opens a new smart scene with no values filled in.
        r.run("open fatvs_interactscene_sc scene=4");
        // Every missing mandatory field is reported in one pass, in this order, before anything
        // else is checked.
        assertEquals("[tip] 请填写“访问地址”。\n[tip] 请填写“机器人ID”。\n[tip] 请填写“应用ID”。\n[tip] 请填写“密钥”。\n",
                r.run("op save"));
        for (String line : new String[] {"set number S05", "set robotid R1", "set appid A1", "set secretkey K1"}) {
            r.run(line);
        }
        // Once those fields are filled, the page switching configuration is the next check that
        // blocks saving.
        assertEquals("[tip] 页面切换配置不能为空。\n", r.run("op save"));
    }

    @Test
    void smartScreenInitChatAndGuideGoThroughTheChatRobot() throws IOException {
        Runner r = runner();
        // The page's iframe path contains backslashes, so the printed text carries them escaped.
        assertTrue(r.run("open fatvs_smartscreen scenenum=S01").contains("[iframe iframeap] kingdee\\fi\\fatvs"));
        // Answering init takes three things together: the chat robot's greeting, the employee's
        // info, the first page of the start pages and the speech voice.
        JSONObject init = posted(r.run(smartEvent("init", "")), "init");
        assertEquals("success", init.getString("state"));
        assertEquals("您好，我是对话机器人R01，请问有什么可以帮您？", init.getJSONObject("aiRsp").getJSONObject("data")
                .getString("content"));
        JSONObject employee = init.getJSONObject("employeeRsp");
        assertEquals("小金", employee.getJSONObject("employee_info").getString("name"));
        assertEquals("首页", employee.getJSONObject("initPage_info").getJSONArray("pages").getJSONObject(0).get("pagename"));
        assertEquals("xiaoyan", employee.getJSONObject("iflytek_live").getString("voice"));
        // Later messages must carry the sessionId from init so the robot counts them within the
        // same conversation.
        String session = ",\"sessionId\":\"" + init.getJSONObject("aiRsp").getString("sessionId") + "\"";
        // The question is asked once here so the second ask below is counted as the session's
        // second question, asked twice.
        r.run(smartEvent("chat", session + ",\"inputContent\":\"发票怎么查验\""));
        JSONObject chat = posted(r.run(smartEvent("chat", session + ",\"inputContent\":\"发票怎么查验\"")), "chat");
        assertEquals("关于“发票怎么查验”：这是本会话的第2个问题，该问题已被问过2次。",
                chat.getJSONObject("aiRsp").getJSONObject("data").getString("content"));
        // The chat guide lists asked questions as cards with their ask count and a picture under
        // the robot's folder.
        JSONObject guide = posted(r.run(smartEvent("chatGuide", session)), "chatGuide").getJSONObject("aiRsp");
        JSONObject card = guide.getJSONArray("data").getJSONObject(0);
        assertEquals("发票怎么查验", card.getString("title"));
        assertEquals("已被问过2次", card.getString("description"));
        assertTrue(card.getString("pictureUrl").endsWith("/robot/R01/guide1.png"), card.toString());
    }

    @Test
    void smartScreenErrorsAreWordedAsTheCodeWordsThem() throws IOException {
        Runner r = runner();
        // S09 has no home display data, so init reports that failure.
        r.run("open fatvs_smartscreen scenenum=S09");
        assertEquals("获取首页展示信息失败。", posted(r.run(smartEvent("init", "")), "init").getString("errorMsg"));
        r.run("open fatvs_smartscreen scenenum=S03");
        // S03 exists but has no digital employee.
        assertEquals("交互场景“S03”未设置数字员工。", posted(r.run(smartEvent("init", "")), "init").getString("errorMsg"));
        // Points the chat robot at an unreachable url, so the AI call fails.
        r = runner("\"tenant\": \"demo\"", "\"tenant\": \"demo\", \"appParam\": {\"fatvs\": {\"chatroboturl\": \"http://127.0.0.1:1\"}}");
        r.run("open fatvs_smartscreen scenenum=S01");
        JSONObject init = posted(r.run(smartEvent("init", "")), "init");
        assertEquals("获取AI返回信息失败。", init.getString("errorMsg"));
        // On failure the reply carries only state and errorMsg, with no partial employee data.
        assertEquals(Set.of("state", "errorMsg"), init.keySet());
        // A chat with no sessionId, on this failing setup, answers with state "error".
        assertEquals("error", posted(r.run(smartEvent("chat", ",\"inputContent\":\"你好\"")), "chat").getString("state"));
    }

    @Test
    void interactionHomeSetsItsPageOpensTheEmployeeAndGoesToTheApp() throws IOException {
        Runner r = runner();
        assertTrue(r.run("open fatvs_interaction").contains("[iframe iframeap] kingdee\\fi\\fatvs\\fatvs_app_index\\window.html"));
        // closeWindow hides the slide and resets the tab to home.
        assertEquals("[client] showSlideBill {\"formId\":\"fatvs_interaction\",\"show\":false}\n[tab tabinteraction] tabhome\n",
                r.run("event iframeap {\"content\":{\"msgType\":\"closeWindow\"}}"));
        // Opening employee 31 switches to the warning tab and sets the employee's image first.
        assertTrue(r.run(OPEN_31).startsWith("[tab tabinteraction] tabwarn\n[value] empimg = http://fatvs.example/ierp/images/xj.png"));
        // The form is focused again so the goToApp event reaches the slide page.
        r.run("focus fatvs_interaction");
        String out = r.run("event iframeap {\"content\":{\"msgType\":\"goToApp\"}}");
        // goToApp opens the app home in a new tab with the app's id, image and name, then hides
        // the slide as closeWindow does.
        assertTrue(out.startsWith("[open] fatvs_apphome (") && out.contains("NewTabPage params={appid=fatvs, "
                + "appImageUrl=icons/fatvs.png, appname=数字员工管理}\n"), out);
        assertTrue(out.endsWith("[client] showSlideBill {\"formId\":\"fatvs_interaction\",\"show\":false}\n[tab tabinteraction] tabhome\n"), out);
        r.run("focus fatvs_interaction");
        // A second goToApp, with the app home already open, only activates it.
        assertTrue(r.run("event iframeap {\"content\":{\"msgType\":\"goToApp\"}}").startsWith("[activate] fatvs_apphome\n"));
        // With no apps granted, goToApp is refused with a permission tip.
        r = runner("\"apps\": [\"2001\"]", "\"apps\": []");
        r.run("open fatvs_interaction");
        assertEquals("[tip] 没有数字员工管理-首页的权限。\n", r.run("event iframeap {\"content\":{\"msgType\":\"goToApp\"}}"));
    }

    @Test
    void interactionPageShowsWarningsGaugeDailyInformChatRobotAndTabs() throws IOException {
        Runner r = runner();
        r.run("open fatvs_interaction");
        String out = r.run(OPEN_31);
        // Employee 31's warnings list each index condition, and the gauge shows the failure rate.
        assertTrue(out.contains("indexcondition=发票查验的查验失败率大于10%") && out.contains("indexcondition=发票查验的查验张数大于50")
                && out.contains("[chart gaugechartap] gauge  [查验失败率=12.5]"), out);
        // The daily summary formats the count with grouping commas and the hours with two
        // decimals.
        assertTrue(out.contains("今天共处理了12,345条数据，帮您节约了") && out.contains(">12.00个小时时间。<"), out);
        // The chat robot portal is opened inside the page, and the warning tab and both back-home
        // buttons are made visible.
        assertTrue(out.contains("[open] ais_portal_xiaok (小K智能语音助手) status=ADDNEW InContainer params={adaptWindow=true}")
                && out.contains("[visible] tabwarning = true\n[tab tabap] tabwarning")
                && out.contains("[visible] backhomepage1, backhomepage2 = true"), out);
        r.run("focus fatvs_interaction");
        // Selecting warning row 1 redraws the gauge for that row's index.
        assertTrue(r.run("row warningentry 1").contains("[查验张数=80] {\"detail\":{\"formatter\":\"{value}\""));
        // Turning dailyinform on saves a per-user, per-employee status record.
        assertTrue(r.run("set dailyinform 1").contains("[saved] fatvs_userinformstatus"));
        // The record is keyed by employee 31 and user 1001.
        QFilter mine = new QFilter("employeeid", "=", 31L).and("userid", "=", 1001L);
        assertTrue(Store.get().query("fatvs_userinformstatus", "dailyinform", mine.toArray(), null).get(0).getBoolean("dailyinform"));
        // Turning it off deletes the record instead of storing false, so the query below comes
        // back empty.
        assertTrue(r.run("set dailyinform 0").contains("[deleted] fatvs_userinformstatus"));
        assertTrue(Store.get().query("fatvs_userinformstatus", "id", mine.toArray(), null).isEmpty());
        assertEquals("[tab tabinteraction] tabhome\n", r.run("click backhomepage2"));
        // closepage hides the slide the same way closeWindow does.
        assertTrue(r.run("click closepage").startsWith("[client] showSlideBill {\"formId\":\"fatvs_interaction\",\"show\":false}"));
    }

    @Test
    void chatRobotPanelShowsTheNoticeWhenNotInitialisedAndATipWhenUnreachable() throws IOException {
        // With the chat robot marked as not set up, the page shows the set-up notice and never
        // opens the portal.
        Runner r = runner("\"isLittleKInit\": true", "\"isLittleKInit\": false");
        r.run("open fatvs_interaction");
        String out = r.run(OPEN_31);
        assertTrue(out.contains("[visible] webkflex = false\n[visible] webknoinitinfoflex = true\n[value] noinit1 = 小K未初始化，请进入")
                && !out.contains("ais_portal_xiaok"), out);
        // With the init flag missing, the panels stay hidden and a tip says the robot ran into a
        // problem.
        r = runner("\"dispatch\": {\"isLittleKInit\": true}", "\"dispatch\": {}");
        r.run("open fatvs_interaction");
        assertTrue(r.run(OPEN_31).contains("[visible] webkflex, webknoinitinfoflex = false\n[tip] 对话机器人小K遇到问题。"));
        // no portal form to show: the notice too
        r = runner("{\"id\": 1, \"fformnumber\": \"ais_portal_xiaok\"}", "");
        r.run("open fatvs_interaction");
        assertTrue(r.run(OPEN_31).contains("[visible] webknoinitinfoflex = true\n[value] noinit1 = 小K未初始化，请进入"));
    }

    @Test
    void showInteractionCachesTheParametersOnceAndOpensTheSlide() throws IOException {
        Runner r = runner();
        r.run("open fatvs_interaction");
        // showInteraction places the slide on the right at a top offset of 50 and shows it. The
        // page is filled only when afterShowSlideBill fires.
        FATVSFormPluginUtil.showInteraction(Host.active(), 32L, 2, false);
        assertEquals("[client] setSlideBillFormId {\"formId\":\"fatvs_interaction\",\"direction\":\"right\",\"offsetInAllDC\":"
                + "{\"top\":\"50\"}}\n[client] showSlideBill {\"formId\":\"fatvs_interaction\"}\n", Host.take());
        // The slide reads the parameters for employee 32: its image, no gauge, no warning tab, and
        // the QA tab chosen.
        String out = r.run("event afterShowSlideBill");
        assertTrue(out.contains("[value] empimg = http://img.example/xy.png\n[visible] gaugechartap = false")
                && out.contains("[visible] tabwarning = false\n[tab tabap] tabqa")
                && out.contains("[visible] backhomepage1, backhomepage2 = false"), out);
        // The cached parameters for user 1001 are removed once read.
        assertNull(FatvsDistributeCache.get("FATVSRightParam_1001"));
        r.run("focus fatvs_interaction");
        // Because that cache entry is gone, a repeated afterShowSlideBill does nothing.
        assertEquals("", r.run("event afterShowSlideBill"));
        // Calling again with employee 31 and true caches fresh parameters, and the next event
        // lands on the warning tab.
        FATVSFormPluginUtil.showInteraction(Host.active(), 31L, 5, true);
        assertTrue(r.run("event afterShowSlideBill").contains("[tab tabap] tabwarning"));
    }
}
