/*
 * Hosts an embedded chat page in an iframe control and answers its requests. At initialization it
 * reads the skillnm and type custom parameters and points the iframe at the page. After data
 * binding it checks privacy-agreement state and shows either the iframe or the content container,
 * where agreement dialogs open. The page then sends custom events whose JSON content carries a
 * msgType; each type calls a dialogue, urge-message or user helper, and the result goes back
 * through postMessage under the same msgType. The page cache's privacy flag links a privacy
 * request from the page to the later close callback.
 */
package kd.fi.fatvs.formplugin.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fatvs.business.dialogue.FatvsDialogueHelper;
import kd.fi.fatvs.business.urge.helper.UrgeMsgHelper;
import kd.fi.gptas.common.utils.PrivacyUtil;

/**
 * @Description 技能问答对话页面，通过内嵌页面与前端交互
 */
public class SkillGPTDialogueFormPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(SkillGPTDialogueFormPlugin.class);
    /**
     * Control keys. FLEXCONTENT names the container that holds agreement and tip forms in place of
     * the chat, and URL is the page loaded into the iframe.
     */
    private static final String IFRAMEAP = "iframeap";
    private static final String FLEXCONTENT = "content";
    private static final String LABELAP = "labelap";
    private static final String URL = "kingdee\\fi\\fatvs\\agent_chat\\default.html";

    //初始化页面参数
    private static final String INITLAYOUT = "initlayout";
    //动态获取ws服务地址
    private static final String WSURL = "wsurl";
    //查询数字员工对话技能
    private static final String INFO = "info";
    //保存或修改默认数字员工
    private static final String DEFAULTEMP = "defaultemp";
    //查询历史对话列表
    private static final String HISTORY = "history";
    //查询聊天记录
    private static final String CHAT_LIST = "chatlist";
    //修改历史对话
    private static final String MODIFY_HISTORY = "modifyhistory";
    //删除历史对话
    private static final String DELETE_HISTORY = "deletehistory";


    //查询催办消息列表
    private static final String URGEMSG = "urgemsg";
    //修改已读消息
    private static final String MSGREAD = "msgread";
    //查询当前登录人信息
    private static final String USERINFO = "userinfo";
    //删除催办消息
    private static final String DELURGEMSG = "delurgemsg";
    // 隐私协议
    private static final String PRIVACY = "privacy";
    //评论
    private static final String COMMENT = "comment";

    /**
     * Filled in initialize and sent back on initlayout; a missing custom parameter makes these
     * null, not the empty default.
     */
    private String skillnm = "";
    private String type = "";

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        this.skillnm = (String)formShowParameter.getCustomParam("skillnm");
        this.type = (String)formShowParameter.getCustomParam("type");
        IFrame iframe = this.getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The label is hidden whenever data is bound, whatever the privacy state.
        this.getView().setVisible(Boolean.FALSE, new String[]{LABELAP});
        // isAgreePrivacy may open a dialog as a side effect; on TRUE only the iframe is visible,
        // otherwise the content container holding that dialog is shown instead.
        Boolean agreePrivacy = this.isAgreePrivacy();
        this.getView().setVisible(!agreePrivacy, new String[]{FLEXCONTENT});
        this.getView().setVisible(agreePrivacy, new String[]{IFRAMEAP});
    }

    @Override
    @SuppressWarnings("unchecked")
    public void customEvent(CustomEventArgs e){
        super.customEvent(e);
        // With no event arguments nothing is posted back, so the page gets no reply.
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }


        // Expected shape: {"content":{"msgType":"history","pageNumber":2}}, where content is a
        // JSON object holding msgType and that request's fields.
        Map<String, Object> argMap = (Map<String, Object>)SerializationUtils.fromJsonString(e.getEventArgs(),LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());


        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        Map<String, Object> contentMap = (Map<String, Object>)content;
        String msgType = (String) contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }

        // Each case replies with the request's own msgType so the page can match the answer; a
        // failed check shows a tip and returns without posting anything.
        switch (msgType) {
            case INITLAYOUT:
                Map<String, String> initMap = new HashMap<>(2);
                initMap.put("skillnm", skillnm);
                initMap.put("type", type);
                this.postMessage(initMap,msgType);
                break;
            case WSURL:
                // A missing number is passed to the helper as an empty identifier rather than
                // rejected.
                String identify = (String)Optional.ofNullable(contentMap.get("number")).orElse("");
                String webSocketUrl = FatvsDialogueHelper.getWebSocketUrl(identify);
                Map<String, String> map = new HashMap<>(1);
                map.put("address", webSocketUrl);
                this.postMessage(map,msgType);
                break;
            case INFO:
                List<Map<String, Object>> allDialogueSkill = FatvsDialogueHelper.getEmpDialoguSkill();
                this.postMessage(allDialogueSkill,msgType);
                break;
            case HISTORY:
                // Paging values are cast to Integer, and absent fields default to page 1 of 100
                // rows; {"msgType":"history","name":"a"} calls queryHistory(1, 100, "a").
                int pageIndex = (Integer)Optional.ofNullable(contentMap.get("pageNumber")).orElse(1);
                int pageSize = (Integer)Optional.ofNullable(contentMap.get("pageSize")).orElse(100);
                String name = (String)Optional.ofNullable(contentMap.get("name")).orElse("");
                Map<String, Object> responseContent = FatvsDialogueHelper.queryHistory(pageIndex,pageSize,name);
                this.postMessage(responseContent,msgType);
                break;
            case CHAT_LIST:
                String number = (String)Optional.ofNullable(contentMap.get("number")).orElse("");
                List<Map<String, Object>> list = FatvsDialogueHelper.queryChatHistory(number);
                this.postMessage(list,msgType);
                break;
            case MODIFY_HISTORY:
                String modifyName = (String)Optional.ofNullable(contentMap.get("name")).orElse("");
                String modifyNumber = (String)Optional.ofNullable(contentMap.get("number")).orElse("");

                // Checks run in order: name present, name at most 25 characters, number present; a
                // 26-character name stops here and the helper is not called.
                if (StringUtils.isEmpty(modifyName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入历史对话名字。", "SkillGPTDialogueFormPlugin_0", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }
                if (modifyName.length() > 25) {
                    this.getView().showTipNotification(ResManager.loadKDString("历史对话名字长度不能超过25。", "SkillGPTDialogueFormPlugin_6", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(modifyNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择历史对话。", "SkillGPTDialogueFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }

                boolean success = FatvsDialogueHelper.modifyHistory(modifyNumber, modifyName);
                this.postMessage(success,msgType);
                break;
            case DELETE_HISTORY:
                // Unlike modifyhistory, an empty number is not checked here and goes to the helper
                // as is.
                String delnumber = (String)Optional.ofNullable(contentMap.get("number")).orElse("");
                boolean delsuccess = FatvsDialogueHelper.deleteHistory(delnumber);
                this.postMessage(delsuccess,msgType);
                break;
            case URGEMSG:
                // Defaults are page 1, size 100, isUnread false and an empty name filter.
                int urgePageIndex = (Integer)Optional.ofNullable(contentMap.get("pageNumber")).orElse(1);
                int urgePageSize = (Integer)Optional.ofNullable(contentMap.get("pageSize")).orElse(100);
                Boolean unread = (Boolean)Optional.ofNullable(contentMap.get("isUnread")).orElse(Boolean.FALSE);
                String urgeName = (String)Optional.ofNullable(contentMap.get("name")).orElse("");
                Map<String, Object> urgeResponse = UrgeMsgHelper.queryUrgeMsgByPage(urgePageIndex,urgePageSize,unread,urgeName);
                this.postMessage(urgeResponse,msgType);
                break;
            case MSGREAD:
                // Empty ids mean mark every message read; that path shows a tip when the helper
                // returns false and never posts a reply to the page.
                String ids = (String)Optional.ofNullable(contentMap.get("ids")).orElse("");
                if (StringUtils.isEmpty(ids)) {
                    boolean readSuccess = UrgeMsgHelper.modifyUrgeMsgRead();
                    if(!readSuccess){
                        this.getView().showTipNotification(ResManager.loadKDString("“催办消息”无未读消息。", "SkillGPTDialogueFormPlugin_4", "fi-fatvs-formplugin", new Object[0]));
                    }
                    return;
                }

                // Ids arrive comma-separated, so "12,34" becomes [12, 34]; an entry that is not a
                // plain long, such as " 34", throws NumberFormatException.
                List<Long> idList =  Arrays.asList(ids.split(",")).stream().map(s->Long.parseLong(s)).collect(Collectors.toList());
                //设置催办消息已读。
                boolean readSuccess = UrgeMsgHelper.modifyUrgeMsgRead(idList);

                this.postMessage(readSuccess,msgType);
                break;

            case DEFAULTEMP:
                // String.valueOf accepts the id as either a JSON number or a string, so 123 and
                // "123" both become "123".
                String empId = Optional.ofNullable(contentMap.get("empId")).map(String::valueOf).orElse("");

                if (StringUtils.isEmpty(empId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数字员工。", "SkillGPTDialogueFormPlugin_3", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }
                boolean result = FatvsDialogueHelper.saveOrModifyDefaultEmp(Long.parseLong(empId));
                this.postMessage(result,msgType);
                break;

            case USERINFO:
                // The avatar map is requested for the current user alone, and its path is read
                // back by the request context's user id; a user without an entry gets a null
                // avatar.
                long currentUserId = UserServiceHelper.getCurrentUserId();
                List<Long> userId = new ArrayList<>(1);
                userId.add(currentUserId);
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(userId,true);
                String avatar = userAvatarPath.get(RequestContext.get().getCurrUserId());
                String userName = RequestContext.get().getUserName();

                Map<String, Object> userMap = new HashMap<>(3);
                userMap.put("userid", currentUserId);
                userMap.put("avatar", avatar);
                userMap.put("name", userName);

                this.postMessage(userMap,msgType);
                break;
            case DELURGEMSG:
                // The id must arrive as a string; when it is absent it defaults to "0", which is
                // treated as no selection.
                long msgId = Long.parseLong((String)Optional.ofNullable(contentMap.get("id")).orElse("0"));
                if (msgId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择催办消息。", "SkillGPTDialogueFormPlugin_7", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }

                boolean delMsgSuccess = UrgeMsgHelper.delUrgeMsg(msgId);
                this.postMessage(delMsgSuccess,msgType);
                break;
            case PRIVACY:
                // The flag marks that the agreement dialog was opened from the chat page, so
                // closedCallBack can simply hide the container if the user closes it without
                // returning data.
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEXCONTENT});
                this.getView().getPageCache().put(PRIVACY, "1");
                this.openDialog("gai_privacy_agreement", "userAgreement", "closefsp");
                break;
            case COMMENT:
                // Both the answer id and the comment text are required, and either missing shows
                // the same tip.
                String contentId = (String)Optional.ofNullable(contentMap.get("id")).orElse("");
                String comment = (String)Optional.ofNullable(contentMap.get("comment")).orElse("");
                if (StringUtils.isEmpty(contentId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择回答内容。", "SkillGPTDialogueFormPlugin_8", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(comment)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择回答内容。", "SkillGPTDialogueFormPlugin_8", "fi-fatvs-formplugin", new Object[0]));
                    return;
                }

                boolean commentSuccess = FatvsDialogueHelper.editContentComment(contentId, comment);
                this.postMessage(commentSuccess,msgType);
                break;
            default:
                break;
        }


    }

    /**
     * Shared reply path for every request; wraps content in an IFrameMessage typed with msgType,
     * posts it with origin "*" and gives the page no other reply channel.
     */
    public void postMessage(Object content,String msgType) {
        IFrame iframe = this.getControl(IFRAMEAP);

        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        message.setOrigin("*");
        message.setContent(content);
        iframe.postMessage(message);
    }

    /**
     * Checks run in order, and TRUE results only when none of the four cases applies. For example,
     * isAdmin false, adminAgree true and userAgree false skips the first three checks and opens
     * the tip whose close leads on to the user agreement. Each FALSE case leaves something in the
     * content container or an error notification.
     */
    private Boolean isAgreePrivacy(){
        Map<String, Boolean> agreePrivacy =  PrivacyUtil.isAgreePrivacy();
        if (agreePrivacy.get("error")) {
            String msg = ResManager.loadKDString("请求GPT开发平台协议出错", "SkillGPTDialogueFormPlugin_5", "fi-fatvs-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return Boolean.FALSE;
        }
        if (agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
            // 用户为管理员，且租户未同意隐私政策，弹窗要求同意隐私政策
            this.openDialog("gai_privacy_agreement", "tenantAgreement", "tenantclosefsp");
            return Boolean.FALSE;
        }
        if (!agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
            // 用户为普通成员，且租户未同意隐私政策，提示用户联系管理员进行同意
            String msg = ResManager.loadKDString("您的企业还未签署苍穹GPT服务协议，请联系管理员进行签署。", "AppHomeFormPlugin_4", "fi-fatvs-formplugin", new Object[0]);
            // This tip form has no close callback and, given nobtn, no button, so a non-admin
            // stays blocked until the tenant agrees.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("fatvs_privacy_tip");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
            // 自定义参数
            fsp.setCustomParam("htmlTip", msg);
            fsp.setCustomParam("nobtn", "true");
            this.getView().showForm(fsp);
            return Boolean.FALSE;
        }

        if (agreePrivacy.get("adminAgree") && !agreePrivacy.get("userAgree")) {
            // 用户未同意隐私政策但租户已开通服务，提示用户同意隐私政策
            this.openDialog("fatvs_privacy_tip", "", "pricacytipfsp");
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Opens an agreement or tip form that fills the content container at full size without a close
     * button, so it closes only from within the form. actionId is the key closedCallBack uses to
     * pick the follow-up.
     */
    public void openDialog(String dialogType, String agreeType, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("100%");
        styleCss.setWidth("100%");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
        // 自定义参数
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意隐私政策", "AppHomeFormPlugin_8", "fi-fatvs-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        fsp.setShowClose(Boolean.FALSE);
        this.getView().showForm(fsp);
    }

    /**
     * For closefsp, the privacy flag is read and cleared first. Empty return data with the flag
     * set means the user backed out of an agreement opened from the chat, so the container is
     * hidden again; otherwise refresh reruns the privacy check. tenantclosefsp always refreshes,
     * with a tip when nothing was returned. pricacytipfsp chains into the user agreement, which
     * closes under closefsp without the flag and so always refreshes.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        String returnData = (String) Optional.ofNullable(evt.getReturnData()).orElse("");
        if ("closefsp".equals(actionId)) {
            String privacyFlag = this.getView().getPageCache().get(PRIVACY);
            this.getView().getPageCache().remove(PRIVACY);
            if (StringUtils.isEmpty(returnData) && StringUtils.isNotEmpty(privacyFlag)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEXCONTENT});
                return;
            }

            this.getView().invokeOperation("refresh");
        } else if ("tenantclosefsp".equals(actionId)) {
            if (StringUtils.isEmpty(returnData)) {
                this.getView().showTipNotification(ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意服务政策", "AppHomeFormPlugin_9", "fi-fatvs-formplugin", new Object[0]));
            }

            this.getView().invokeOperation("refresh");
        } else if ("pricacytipfsp".equals(actionId)) {
            this.openDialog("gai_privacy_agreement", "userAgreement", "closefsp");
        }

    }
}
