/*
 * Checks that the app parameter form shows the stored avatar and that an upload's full download
 * url is saved to cosmic_avatar, surviving a reopen.
 */
package kd.fi.fatvs.formplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.Runner;

/** The app parameter form's avatar. */
class ParamUploadPluginTest {

    @Test
    void showsTheStoredAvatarAndSavesTheFullUrlOfAnUpload() throws IOException {
        // A fixed month is enough here, since only the avatar fields are checked.
        Runner r = new Runner(new String(getClass().getResourceAsStream("/issue3/home.json").readAllBytes(),
                StandardCharsets.UTF_8).replace("@MONTH", "2024-01-01"));
        String out = r.run("open fatvs_param");
        assertTrue(out.contains("[image avatar] http://img.local/avatar.png"), out);
        out = r.run("upload avatar /upload/new.png");
        // The uploaded path is turned into a full attachment download url for both the image and
        // the field.
        assertTrue(out.contains("[image avatar] http://localhost:8080/ierp/attachment/download.do?path=/upload/new.png")
                && out.contains("[value] cosmic_avatar = http://localhost:8080/ierp/attachment/download.do?path=/upload/new.png"), out);
        assertTrue(r.run("op save").contains("[success] 保存成功。"));
        r.run("close");
        // Reopening shows the saved url, proving the save stored it and not just the image
        // control.
        out = r.run("open fatvs_param");
        assertTrue(out.contains("[image avatar] http://localhost:8080/ierp/attachment/download.do?path=/upload/new.png\n"
                + "[fields] cosmic_avatar=http://localhost:8080/ierp/attachment/download.do?path=/upload/new.png"), out);
    }
}
