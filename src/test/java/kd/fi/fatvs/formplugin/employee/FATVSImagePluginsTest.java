/*
 * Tests the employee image list behind its PRO_FATVS licence check, and the static and dynamic
 * image forms it opens, using a Runner over /issue5/employee.json. Tests put the list on screen
 * through behindCheck, select rows by index and run list or form operations. They check the
 * printed output together with the employee, file-path and interact-scene records in Store, and
 * the files in the attachment FileService. Row indexes here map to these records: 0 is 小金, 1 is
 * employee 32, 2 is employee 33 and 3 is employee 34.
 */
package kd.fi.fatvs.formplugin.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.ListShowParameter;
import standin.Host;
import standin.Runner;
import standin.Store;

/** The employee image list (behind its licence check) and the static / dynamic image forms. */
class FATVSImagePluginsTest {

    private static Runner runner() throws IOException {
        return new Runner(new String(FATVSImagePluginsTest.class.getResourceAsStream("/issue5/employee.json")
                .readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The image list opened behind the PRO_FATVS check, as the runner's open would after preOpenForm. */
    private static String behindCheck(Runner runner) {
        // Builds the list parameters for fatvs_image, opens the list through Host.openBehindCheck
        // and returns what it printed.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("fatvs_image");
        Host.openBehindCheck(param);
        return Host.take();
    }

    private static DynamicObject employee(long id) {
        return Store.get().load("fatvs_employee", id);
    }

    @Test
    void listIsLicenceGatedAndBehindItShowsRowsAndOpensTheFormByType() throws IOException {
        Runner r = runner();
        assertTrue(r.run("open fatvs_image list").contains("[refused] 数字员工形象: 未获得特性“PRO_FATVS”的许可"));
        String out = behindCheck(r);
        // The expected age is worked out from the fixture birthday with Period on the current
        // date, so the assertion holds on whatever day the tests run.
        int age = Period.between(LocalDate.of(2000, 5, 1), LocalDate.now()).getYears();
        assertTrue(out.contains("#0 number=E01 | name=小金 | image=http://fatvs.demo/ierp/images/a.png"), out);
        assertTrue(out.contains("age=" + age + " | usertype=0 | imagetype=1 | voice=null | enable=1 | ops=[]"), out);
        // A static row has no voice and no row operations. A dynamic row with a voice offers
        // testrequest.
        assertTrue(out.contains("imagetype=2 | voice=小燕 | enable=1 | ops=[testrequest]"), out);
        out = r.run("op newdynamic");
        // newdynamic needs the PRO_FATVS_VH licence and only tips. Modify opens the dynamic form
        // for row 1 and the static form in EDIT for row 3.
        assertTrue(out.contains("[tip] 未获得特性“PRO_FATVS_VH”的许可") && !out.contains("[open]"), out);
        r.run("select billlistap 1");
        assertTrue(r.run("op modify").contains("[open] fatvs_image_dynamic "));
        r.run("close");
        r.run("select billlistap 3");
        assertTrue(r.run("op modify").contains("[open] fatvs_image (数字员工形象) status=EDIT"));
    }

    @Test
    void severalRowsRunThroughTheOperationServiceAndDeleteRemovesTheFiles() throws IOException {
        Runner r = runner();
        behindCheck(r);
        FileService files = FileServiceFactory.getAttachmentFileService();
        // Puts a file at /fatvs/media/e34.mp3 so the test can see the delete below remove it.
        files.upload(new FileItem("e34.mp3", "/fatvs/media/e34.mp3", new ByteArrayInputStream(new byte[] {1})));
        r.run("select billlistap 0,1,2");
        String out = r.run("op enable");
        // Enabling three rows goes through the operation: each already-enabled row reports an
        // error, no success message is shown, and employee 33 ends up enabled.
        assertTrue(out.contains("[error] 小金： 数据已是启用状态，不能再启用。")
                && out.contains("[error] 小动： 数据已是启用状态，不能再启用。") && !out.contains("[success]"), out);
        assertEquals("1", employee(33).getString("enable"));
        assertTrue(r.run("op disable").contains("[success] 禁用成功。"));
        r.run("select billlistap 0,3");
        out = r.run("op delete");
        // 小金 is referenced, so it is kept. Employee 34 is deleted along with file path 72 and its
        // stored file, while file path 71 stays.
        assertTrue(out.contains("[error] 小金： 已被其他数据引用，不能删除。") && out.contains("[list billlistap] 3 rows"), out);
        assertNull(employee(34));
        assertNull(Store.get().load("fatvs_filepath", 72));
        assertFalse(files.exists("/fatvs/media/e34.mp3"));
        assertNotNull(Store.get().load("fatvs_filepath", 71));
    }

    @Test
    void bindVoiceConfirmsThenSetsTheVoiceRequestsVideosAndMediaTasks() throws IOException {
        Runner r = runner();
        behindCheck(r);
        r.run("select billlistap 1,2,3");
        // One of the selected rows already has a voice, so bindvoice asks first. Yes leads to the
        // voice F7, which is licence-gated and, past the check, lists 2 voices.
        assertTrue(r.run("op bindvoice").contains("[confirm] 小动已经关联语音，是否重新关联？ (YesNo)"));
        assertTrue(r.run("answer yes").startsWith("[refused] 数字员工语音: 未获得特性“PRO_FATVS_VV”的许可"));
        Host.openBehindCheck(Host.refused());
        assertTrue(Host.take().contains("[open] fatvs_employeevoice list (数字员工语音) status=ADDNEW Modal\n"
                + "[list billlistap] 2 rows"));
        String out = r.run("pick 1");
        // Picking voice 62 binds it to all three employees and reports success. A test-interaction
        // error tip is also printed, yet employee 32 still gets an .mp4 video URL and a filepath.
        assertTrue(out.contains("[success] 关联语音成功。") && out.contains("[tip] 小新试交互错误，请稍后重试或联系管理员。"), out);
        for (long id : new long[] {32, 33, 34}) {
            assertEquals(62L, employee(id).getLong("voice.id"));
        }
        assertTrue(employee(32).getString("videourl").endsWith(".mp4"));
        assertNotNull(employee(32).getDynamicObject("filepath"));
    }

    @Test
    void bindVoiceWithoutBoundVoicesOpensTheGatedF7AndNoCancels() throws IOException {
        Runner r = runner();
        behindCheck(r);
        r.run("select billlistap 2,3");
        // With no selected row bound to a voice, bindvoice goes straight to the gated F7. When it
        // asks first, answering no prints nothing.
        assertTrue(r.run("op bindvoice").startsWith("[refused] 数字员工语音"));
        r.run("select billlistap 1");
        r.run("op bindvoice");
        assertEquals("", r.run("answer no"));
    }

    @Test
    void testRequestChecksTheRowThenReusesAValidVideoOrRequestsOne() throws IOException {
        Runner r = runner();
        behindCheck(r);
        r.run("select billlistap 0");
        // testrequest tips on a static row and errors on a dynamic row with no voice. On row 1 it
        // stores an .mp4 URL for employee 32, opens fatvs_testvideo with it and plays it.
        assertTrue(r.run("op testrequest").contains("[tip] 请选择动态形象试交互。"));
        r.run("select billlistap 2");
        assertTrue(r.run("op testrequest").contains("[error] 请为数字员工动态形象关联语音。"));
        r.run("select billlistap 1");
        String out = r.run("op testrequest");
        String url = employee(32).getString("videourl");
        assertTrue(url.endsWith(".mp4") && out.contains("[open] fatvs_testvideo (试交互) status=ADDNEW Modal params={videourl="
                + url + "}\n[video videoap] " + url + "\n[video videoap] play"), out);
        r.run("close");
        DynamicObject emp = employee(32);
        emp.set("motto", "新座右铭");
        Store.get().save(emp);
        // After a motto edit saved straight to Store, the same URL plays again. Once the stored
        // URL is swapped for one ending -gone.mp4, testrequest stores a different URL.
        assertTrue(r.run("op testrequest").contains("[video videoap] " + url + "\n"));
        r.run("close");
        emp.set("videourl", url.replace(".mp4", "-gone.mp4"));
        Store.get().save(emp);
        r.run("op testrequest");
        assertFalse(employee(32).getString("videourl").equals(url));
    }

    @Test
    void imageFormChecksSavesWithANewVideoAndClosesToTheRefreshedList() throws IOException {
        Runner r = runner();
        behindCheck(r);
        r.run("select billlistap 2");
        String out = r.run("op modify");
        // The dynamic form shows the image-number field and the test button. saveavatar checks the
        // image number first and the voice second, tipping for each one missing.
        assertTrue(out.contains("[visible] imagenumber, btntestrequest = true"), out);
        assertTrue(r.run("op saveavatar").contains("[tip] 数字员工动态形象必须填写形象编号。"));
        r.run("set imagenumber 102");
        assertTrue(r.run("op saveavatar").contains("[tip] 数字员工动态形象必须关联语音。"));
        r.run("set voice 62");
        out = r.run("op saveavatar");
        // A complete save refreshes the list, reports success and closes the dynamic form.
        // Employee 33 then holds voice 62, image number 102 and an .mp4 video URL.
        assertTrue(out.contains("[list billlistap] 4 rows") && out.contains("[success] 保存成功。")
                && out.contains("[close] fatvs_image_dynamic"), out);
        DynamicObject emp = employee(33);
        assertEquals(62L, emp.getLong("voice.id"));
        assertEquals(102, emp.getInt("imagenumber"));
        assertTrue(emp.getString("videourl").endsWith(".mp4"));
    }

    @Test
    void imageFormLayoutPinyinAndRequiredPictures() throws IOException {
        Runner r = runner();
        behindCheck(r);
        r.run("select billlistap 0");
        String out = r.run("op modify");
        // Row 0 opens with gender, image type, image number, both pictures, birthday and name
        // disabled, and with the dynamic-only fields hidden.
        assertTrue(out.contains("[enable] gender, imagetype, imagenumber, avatar, image = false\n[enable] birthday, name = false")
                && out.contains("[visible] imagenumber, btntestrequest = false")
                && out.contains("[value] avatar = http://fatvs.demo/ierp/images/b.png"), out);
        r.run("close");
        r.run("select billlistap 3");
        r.run("op modify");
        out = r.run("set name 王小静");
        // Typing a name fills the full pinyin and the initials pinyin. Switching imagetype to 2
        // shows the dynamic-only fields.
        assertTrue(out.contains("[value] fullpinyin = wangxiaojing\n[value] simplepinyin = wxj"), out);
        assertTrue(r.run("set imagetype 2").contains("[visible] imagenumber, btntestrequest = true"));
        r.run("set imagetype 1");
        r.run("set avatar null");
        // saveavatar asks for the avatar picture before the image picture, so clearing each in
        // turn gives two different tips.
        assertTrue(r.run("op saveavatar").contains("[tip] 请上传形象照。"));
        r.run("set avatar http://cdn/4b.png");
        r.run("set image null");
        assertTrue(r.run("op saveavatar").contains("[tip] 请上传头像照。"));
    }

    @Test
    void dynamicToStaticFixesThePcSceneAndTestRequestChecksTheMotto() throws IOException {
        Runner r = runner();
        behindCheck(r);
        r.run("select billlistap 2");
        r.run("op modify");
        r.run("set voice 62");
        r.run("set imagenumber 102");
        r.run("set motto null");
        // testrequest on the dynamic form needs a motto. With one set, it opens the test video and
        // fills videourl.
        assertTrue(r.run("op testrequest").contains("[error] 请填写座右铭。"));
        r.run("set motto 你好");
        String out = r.run("op testrequest");
        assertTrue(out.contains("[open] fatvs_testvideo") && out.contains("[value] videourl = http"), out);
        r.run("close");
        r.run("set imagetype 1");
        assertTrue(r.run("op saveavatar").contains("[success] 保存成功。"));
        // Saving after switching to the static type succeeds, and interact scene 83 ends up with
        // interacttype "2".
        assertEquals("2", Store.get().load("fatvs_interactscene", 83).getString("interacttype"));
    }
}
