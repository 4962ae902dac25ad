/*
 * Tests the GPT dialogue form and the privacy tip form by sending text commands to a Runner and
 * checking the trace it prints. Each Runner comes from SkillBenefitAdjustTest.runner with a
 * different privacy block, so each test picks its own agreement state. The gate test goes through
 * the error path, the unagreed user path and the admin path. On the admin path the tenant
 * agreement comes first, then the tip, then the user agreement, and only then does the iframe
 * show. The message test sends a series of iframeap events through one runner, so later events see
 * what earlier ones changed.
 */
package kd.fi.fatvs.formplugin.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import standin.Host;
import standin.Runner;
import standin.Store;

/** The GPT dialogue page (privacy gate, iframe messages) and the privacy tip, driven through the runner. */
class SkillGPTDialogueTest {
    /**
     * Privacy block with both agreement flags true. runner() hands it to
     * SkillBenefitAdjustTest.runner together with the caller's own privacy block.
     */
    private static final String AGREED = "\"privacy\": {\"adminAgree\": true, \"userAgree\": true}";

    /**
     * Wraps the given fields in a "privacy" object. An empty string gives an object with no flags,
     * which the tests below treat as nothing agreed.
     */
    private static Runner runner(String privacy) throws IOException {
        return SkillBenefitAdjustTest.runner(AGREED, "\"privacy\": {" + privacy + "}");
    }

    /**
     * Wraps the fields in {"content":{...}} and sends them as an iframeap event. It returns what
     * the runner prints for that command.
     */
    private static String event(Runner r, String content) {
        return r.run("event iframeap {\"content\":{" + content + "}}");
    }

    @Test
    void privacyGateShowsTheChatOnlyOnceAgreed() throws IOException {
        // With "error" set, the agreement request fails, so the page reports the error and keeps
        // the iframe hidden.
        String out = runner("\"error\": true").run("open fatvs_gptdialogue");
        assertTrue(out.contains("[error] 请求GPT开发平台协议出错") && out.contains("[visible] iframeap = false"), out);
        // A user who has agreed to nothing gets the tip opened with nobtn=true, so its ok button
        // is hidden and the iframe stays hidden.
        out = runner("").run("open fatvs_gptdialogue");
        assertTrue(out.contains("[open] fatvs_privacy_tip") && out.contains("nobtn=true")
                && out.contains("[visible] btnok = false") && out.contains("[visible] iframeap = false"), out);
        Runner r = runner("\"isAdmin\": true");
        // An admin is shown the tenant agreement first. Closing it without agreeing brings back
        // the tip and the tenant agreement.
        assertTrue(r.run("open fatvs_gptdialogue").contains("agreementType=tenantAgreement"));
        out = r.run("close");
        assertTrue(out.contains("[tip] 为了给你提供更好的服务，请先阅读并同意服务政策")
                && out.contains("agreementType=tenantAgreement"), out);
        // After the tenant agreement comes the tip again, and its ok opens the user agreement.
        out = r.run("click btnagree");
        assertTrue(out.contains("[open] fatvs_privacy_tip") && out.contains("[visible] iframeap = false"), out);
        out = r.run("click btnok");
        assertTrue(out.contains("[open] gai_privacy_agreement") && out.contains("agreementType=userAgreement"), out);
        out = r.run("click btnagree");
        // endsWith pins the order: the content area is hidden first, then the iframe is shown, as
        // the last two lines printed.
        assertTrue(out.endsWith("[visible] content = false\n[visible] iframeap = true\n"), out);
    }

    @Test
    void iframeMessagesReadAndChangeTheUsersDialoguesAndMessages() throws IOException {
        // Both flags are set, so the iframe is usable at once. All the events below share this
        // runner, and state changes carry forward.
        Runner r = runner("\"adminAgree\": true, \"userAgree\": true");
        r.run("open fatvs_gptdialogue skillnm=发票查验 type=skill");
        // initlayout echoes the type and skillnm given as open parameters.
        assertTrue(event(r, "\"msgType\":\"initlayout\"").contains("initlayout {\"type\":\"skill\",\"skillnm\":\"发票查验\"}"));
        assertTrue(event(r, "\"msgType\":\"wsurl\",\"number\":\"E01\"").contains(
                "{\"address\":\"ws://localhost:8080/ierp/websocket/fatvs/dialogue?tenant=demo&identify=E01\"}"));
        String out = event(r, "\"msgType\":\"info\"");
        assertTrue(out.contains("\"name\":\"小金\"") && out.contains("\"questions\":[\"如何查验\"]") && !out.contains("小税"), out);
        // There are two dialogues, so page 2 with size 1 holds only the second. Total stays 2,
        // 发票问题 appears and 报销咨询 does not.
        out = event(r, "\"msgType\":\"history\",\"pageNumber\":2,\"pageSize\":1");
        assertTrue(out.contains("\"total\":2") && out.contains("发票问题") && !out.contains("报销咨询"), out);
        assertTrue(event(r, "\"msgType\":\"history\",\"name\":\"他人\"").contains("\"total\":0"));
        // A name of 26 characters is over the length stated in the tip, so the rename is refused.
        // A two-character name then succeeds.
        assertTrue(event(r, "\"msgType\":\"modifyhistory\",\"number\":\"D001\",\"name\":\"" + "名".repeat(26) + "\"")
                .contains("[tip] 历史对话名字长度不能超过25。"));
        assertTrue(event(r, "\"msgType\":\"modifyhistory\",\"number\":\"D001\",\"name\":\"新名\"").contains("modifyhistory true"));
        assertTrue(event(r, "\"msgType\":\"deletehistory\",\"number\":\"D003\"").contains("deletehistory false"));
        // The like set here is what chatlist reads back for message 6012 two calls later, so these
        // calls must stay in this order.
        assertTrue(event(r, "\"msgType\":\"comment\",\"id\":\"6012\",\"comment\":\"like\"").contains("comment true"));
        out = event(r, "\"msgType\":\"chatlist\",\"number\":\"D001\"");
        assertTrue(out.contains("{\"id\":\"6012\",\"role\":\"assistant\",\"content\":\"请上传发票。\",\"sendtime\":\"\",\"comment\":\"like\"}"), out);
        // Only one urge message is unread, so total and unreadcount are both 1 and message 701 is
        // listed.
        out = event(r, "\"msgType\":\"urgemsg\",\"isUnread\":true");
        assertTrue(out.contains("\"total\":1,\"unreadcount\":1") && out.contains("\"id\":\"701\""), out);
        // The call reports true, yet the next line checks that message 703 is still unread in the
        // store.
        assertTrue(event(r, "\"msgType\":\"msgread\",\"ids\":\"701,703\"").contains("msgread true"));
        assertFalse(Store.get().load("fatvs_urgemsg", 703).getBoolean("isread"));
        // Without ids there is nothing to mark, so the tip about no unread messages is shown
        // instead.
        assertTrue(event(r, "\"msgType\":\"msgread\"").contains("[tip] “催办消息”无未读消息。"));
        assertTrue(event(r, "\"msgType\":\"delurgemsg\",\"id\":\"703\"").contains("delurgemsg false"));
        assertTrue(event(r, "\"msgType\":\"delurgemsg\"").contains("[tip] 请选择催办消息。"));
        // Employee 99 is refused and 31 accepted. The next info call then reports isdefault true,
        // so this order matters.
        assertTrue(event(r, "\"msgType\":\"defaultemp\",\"empId\":99").contains("defaultemp false"));
        assertTrue(event(r, "\"msgType\":\"defaultemp\",\"empId\":31").contains("defaultemp true"));
        assertTrue(event(r, "\"msgType\":\"info\"").contains("\"isdefault\":true"));
        assertTrue(event(r, "\"msgType\":\"userinfo\"").contains("\"name\":\"张三\",\"userid\":1001"));
        // The privacy event shows the content area with the user agreement, and close hides the
        // content area again.
        out = event(r, "\"msgType\":\"privacy\"");
        assertTrue(out.contains("[visible] content = true") && out.contains("agreementType=userAgreement"), out);
        assertTrue(r.run("close").endsWith("[visible] content = false\n"));
    }

    @Test
    void privacyTipShowsTheTipAndOkReturnsVisiablePrivacy() throws IOException {
        // No agreement is set here, because only the tip form itself is exercised.
        Runner r = runner("");
        String out = r.run("open fatvs_privacy_tip htmlTip=请先同意 nobtn=true");
        assertTrue(out.contains("[label tip] 请先同意") && out.contains("[visible] btnok = false"), out);
        out = r.run("open fatvs_privacy_tip");
        // Opened without htmlTip or nobtn, the tip sets no label and changes no visibility.
        assertFalse(out.contains("[label tip]") || out.contains("[visible]"), out);
        // The tip view is kept before clicking ok, because ok closes it. Its return data is null
        // until ok sets "visiablePrivacy".
        IFormView tip = Host.active();
        assertNull(tip.getReturnData());
        assertTrue(r.run("click btnok").contains("[close] fatvs_privacy_tip"));
        assertEquals("visiablePrivacy", tip.getReturnData());
    }
}
