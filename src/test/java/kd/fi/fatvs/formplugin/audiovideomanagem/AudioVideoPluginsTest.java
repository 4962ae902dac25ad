/*
 * Exercises the audio and video record form, its list, the online play page and the
 * self-introduction video through a scripted runner, an in-memory record store and a task helper.
 * Every test loads the same JSON fixture, and runner(false) removes one permission entry to test
 * the path without that right. After each operation the tests check both the printed output and
 * the stored record fields.
 */
package kd.fi.fatvs.formplugin.audiovideomanagem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fatvs.business.core.helper.FATVSIFlyTekHelper;
import kd.fi.fatvs.business.core.task.FATVSRequestSaveMediaTaskIdTask;
import standin.Runner;
import standin.Store;
import standin.Tasks;

/** The audio/video form, list and play page, with the media service stand-in. */
class AudioVideoPluginsTest {

    /**
     * Download prefix that a stored media path is appended to when the list builds download links.
     */
    private static final String URL = "http://fatvs.local/ierp/attachment/download.do?path=/fatvs/media/";

    private static Runner runner(boolean permission) throws IOException {
        String data = new String(AudioVideoPluginsTest.class.getResourceAsStream("/issue3/av.json").readAllBytes(),
                StandardCharsets.UTF_8);
        // Removing the quoted entry from the raw JSON takes away the right that the employee name
        // link checks, and leaves all other data unchanged.
        return new Runner(permission ? data : data.replace("\"fatvs_employeelist:47150e89000000ac\"", ""));
    }

    private static DynamicObject record(long id) {
        // Reads the stored state of an audio/video record by id, to see what the plugins saved.
        return Store.get().load("fatvs_audio_video_managem", id);
    }

    @Test
    void formFiltersEmployeesByTypeAndSaveNeedsNameAndDeadlineRequestsTheMediaAndCloses() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_audio_video_managem list");
        r.run("op new");
        String out = r.run("f7 employee");
        // Without a type, the employee picker shows a tip first but still lists all four
        // employees.
        assertTrue(out.startsWith("[tip] 请先选择类型。") && out.contains("4 rows"), out);
        r.run("close");
        r.run("set type 2");
        // E04 has no image number: it is not offered
        assertTrue(r.run("f7 employee").contains("1 rows\n  #0 number=E02"));
        r.run("pick 0");
        // Changing the type clears the employee picked under the old type.
        assertTrue(r.run("set type 1").contains("[value] employee = null"));
        assertTrue(r.run("f7 employee").contains("1 rows\n  #0 number=E01"));
        r.run("pick 0");
        r.run("set content 大家好");
        // Both missing required fields are reported together, and the form stays open.
        assertEquals("[tip] 请填写“名称”。\n[tip] 请填写“截止日期”。\n", r.run("op save"));
        r.run("set name 欢迎词");
        // A time of day is entered here, but the saved deadline below is moved to the end of that
        // day.
        r.run("set deadline_date 2030-05-06 10:15:30");
        out = r.run("op save");
        assertTrue(out.contains("[close] fatvs_audio_video_managem"), out);
        DynamicObject saved = record(64);
        // Whatever time was entered, the deadline is stored as 23:59:59 on the chosen day.
        assertEquals("2030-05-06 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(saved.getDate("deadline_date")));
        assertEquals("C", saved.getString("status"));
        // Generate status 1 marks an accepted request. The linked file-path record carries the
        // returned task id, and its path is that task id plus .wav under the media folder.
        assertEquals("1", saved.getString("generate_status"));
        assertTrue(saved.getString("filepath.taskid").startsWith("tts-"));
        assertEquals("/fatvs/media/" + saved.getString("filepath.taskid") + ".wav", saved.getString("filepath.path"));
    }

    @Test
    void aRefusedRequestMarksTheRecordFailedAndTellsTheUser() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_audio_video_managem list");
        r.run("op new");
        r.run("set type 1");
        r.run("set employee 31");
        r.run("set name 欢迎词");
        r.run("set deadline_date 2030-05-06");
        String out = r.run("op save");
        // The save still closes the form but reports the generation error.
        assertTrue(out.contains("[error] 音视频生成异常。") && out.contains("[close] fatvs_audio_video_managem"), out);
        // Generate status -1 marks the failure, and no file path is linked.
        assertEquals("-1", record(64).getString("generate_status"));
        assertNull(record(64).get("filepath"));
        // the new record is enabled, so the list requests it again and shows the refusal
        r.run("select billlistap 3");
        out = r.run("op generate");
        // The second attempt shows the same error and no success message.
        assertTrue(out.contains("[error] 音视频生成异常。") && !out.contains("[success]"), out);
    }

    @Test
    void listGeneratesTheEnabledUngeneratedRowsAndReplacesAFailedTask() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_audio_video_managem list");
        // With nothing selected, or only the ineligible third row, generate shows only a tip.
        assertEquals("[tip] 请选择可用的未生成的数据生成音视频。\n", r.run("op generate"));
        r.run("select billlistap 2");
        assertEquals("[tip] 请选择可用的未生成的数据生成音视频。\n", r.run("op generate"));
        r.run("select billlistap 0,1,2");
        String out = r.run("op generate");
        // The output also reports file-path record 82 as deleted while a failed task is replaced.
        assertTrue(out.contains("[success] 音视频生成中") && out.contains("[deleted] fatvs_filepath 82"), out);
        assertEquals("1", record(61).getString("generate_status"));
        // Record 62 now points at a new video file under the media folder.
        assertTrue(record(62).getString("filepath.path").matches("/fatvs/media/video-\\w+\\.mp4"));
        assertEquals("1", record(63).getString("generate_status"));
        // Record 63 keeps file-path record 81 rather than getting a new one.
        assertEquals(81L, record(63).getLong("filepath.id"));
    }

    @Test
    void playOnlineOpensTheGeneratedMediaOrTellsWhyNot() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_audio_video_managem list");
        r.run("select billlistap 0");
        // A usable row that has not been generated cannot be played, and the unusable third row is
        // refused with a different tip.
        assertEquals("[tip] 请生成音视频。\n", r.run("op playonline"));
        r.run("select billlistap 2");
        assertEquals("[tip] 请选择可用数据进行在线播放。\n", r.run("op playonline"));
        r.run("select billlistap 0,1");
        // Generates rows 0 and 1 so that both have media to play.
        r.run("op generate");
        r.run("select billlistap 0");
        String path = record(61).getString("filepath.path");
        String out = r.run("op playonline");
        // Play opens a modal page whose parameters carry the type, the file path, the content and
        // the employee id.
        assertTrue(out.contains("[open] fatvs_play_online (欢迎词-在线播放) status=ADDNEW Modal params={type=1, filePath=" + path
                + ", content=欢迎使用数字员工, employeeId=31}"), out);
        // For this audio record the video area is hidden, the audio player gets the download link,
        // and the employee picture and the content text are filled in.
        assertTrue(out.contains("[visible] videoflex = false\n[audio audioap] http://fatvs.local/ierp/attachment/download.do?path="
                + path + "\n[value] picturefield = http://img.local/xj.png\n[value] information = 欢迎使用数字员工"), out);
        // Clicking the play control sends a play command to the audio player.
        assertEquals("[audio audioap] play\n", r.run("click playvectorap"));
        r.run("close");
        r.run("select billlistap 1");
        out = r.run("op playonline");
        // The second row is a video, so the picture and audio areas are hidden and no picture
        // value is set.
        assertTrue(out.contains("[visible] pictureflex, audioflex = false\n[video videoap] " + URL + "video-"), out);
        assertFalse(out.contains("picturefield"), out);
    }

    @Test
    void playNeedsASelectionDownloadGivesTheGeneratedFilesAndTheNameLinkNeedsThePermission() throws IOException {
        Runner r = runner(true);
        r.run("open fatvs_audio_video_managem list");
        // With no selection, play shows the generic select-data tip.
        assertEquals("[tip] 请选择要执行的数据。\n", r.run("op playonline"));
        r.run("select billlistap 0,2");
        // Of rows 0 and 2, only one has a media file, so a single download link is given.
        assertEquals("[download] " + URL + "old.wav\n", r.run("op download"));
        // The hyperlink column key is employee_name; the dotted property name is not a list
        // column.
        assertEquals("[no link] billlistap has no column employee.name\n", r.run("hyperlink billlistap employee.name 1"));
        String out = r.run("hyperlink billlistap employee_name 1");
        // The name link opens the employee detail page in a new main tab, passing the office and
        // employee ids.
        assertTrue(out.startsWith("[open] fatvs_employeedetail (数字员工详情) status=ADDNEW MainNewTabPage params={office=1, employee=32}"), out);
        r = runner(false);
        r.run("open fatvs_audio_video_managem list");
        // Without the permission the same link shows only a tip naming the missing right.
        assertEquals("[tip] 无“快速入职”的“查看主页”的权限，请联系管理员。\n", r.run("hyperlink billlistap employee_name 1"));
    }

    @Test
    void selfIntroductionVideoFollowsThePcSceneAndItsUrlStaysValid() throws IOException {
        // The runner is built only so that the fixture is loaded into the store and settings that
        // the static helpers read.
        runner(true);
        // Before any request the employee has no self-introduction media, so the URL is empty.
        assertEquals("", FATVSIFlyTekHelper.getSelfMediaUrlByEmployeeId(32L));
        FATVSRequestSaveMediaTaskIdTask.getInstance().requestAndSaveMediaTaskId(32L, null, null, "0");
        // The request runs asynchronously, and waiting for all tasks makes the saved path visible.
        Tasks.awaitAll();
        String path = Store.get().load("fatvs_employee", 32).getString("filepath.path");
        assertTrue(path.matches("/fatvs/media/video-\\w+\\.mp4"), path);
        assertEquals("http://fatvs.local/ierp/attachment/download.do?path=" + path,
                FATVSIFlyTekHelper.getSelfMediaUrlByEmployeeId(32L));
        String mediaUrl = Store.get().settings.getJSONObject("appParam").getJSONObject("fatvs").getString("mediaurl");
        // checkMediaOutOfDate returns true for the media service URL of the generated file, built
        // from the stored path with its folder swapped for /files, and false for an unknown file
        // or null.
        assertTrue(FATVSIFlyTekHelper.checkMediaOutOfDate(mediaUrl + path.replace("/fatvs/media", "/files")));
        assertFalse(FATVSIFlyTekHelper.checkMediaOutOfDate(mediaUrl + "/files/gone.mp4"));
        assertFalse(FATVSIFlyTekHelper.checkMediaOutOfDate(null));
    }
}
