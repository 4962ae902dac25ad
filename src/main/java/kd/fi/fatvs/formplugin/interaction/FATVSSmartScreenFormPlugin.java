/*
 * Drives a smart-screen page hosted in an iframe and answers each JSON message it raises with a
 * reply posted back under the same message type. initialize stores the "scenenum" show parameter
 * in a field that every handler uses to pick screen data and the AI service. customEvent takes out
 * "content" and dispatches on msgType, ignoring case. "init" gathers page, speech,
 * virtual-presenter and employee information plus the AI's opening message, "chat" forwards the
 * user's input to the AI, and "chatGuide" fetches suggested questions and flattens them. Each
 * reply carries a "state" of "success" or "error", and failures are reported inside the reply
 * rather than thrown.
 */
package kd.fi.fatvs.formplugin.interaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.fatvs.business.core.aiservice.AiService;
import kd.fi.fatvs.business.core.aiservice.FatvsAiServiceFactory;
import kd.fi.fatvs.business.core.dto.smart.EmployeeRspDTO;
import kd.fi.fatvs.business.core.helper.InteractScreenHelper;

/**
 * 智能大屏场景
 *
 */
public class FATVSSmartScreenFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(FATVSSmartScreenFormPlugin.class);

    private static final String IFRAMEAP = "iframeap";
    private static final String URL = "kingdee\\fi\\fatvs\\fatvs_smart_screen\\smart.html";

    /**
     * 交互场景
     */
    private String scenenum = "";

    /**
     * 界面初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Read once here and used by every message handler; if the parameter is absent the field
        // becomes null.
        scenenum = (String) showParam.getCustomParam("scenenum");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFrame iframe = this.getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }
        Map<String, Object> argMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());
        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        Map<String, Object> contentMap = (Map<String, Object>) content;
        String msgType = (String) contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        // init:首次加载页面时调用； chat：输入问题发送消息； chatGuide：获取引导问题；
        if ("init".equalsIgnoreCase(msgType)) {
            Map<String, Object> map = this.initSendMessage(scenenum);
            log.info("init message : " + map);
            postMessage(map, msgType);
        }
        else if ("chat".equalsIgnoreCase(msgType)) {
            Map<String, Object> map = chatSendMessage(contentMap);
            log.info("chat message : " + map);
            postMessage(map, msgType);
        }
        else if ("chatGuide".equalsIgnoreCase(msgType)) {
            Map<String, Object> map = chatGuideSendMessage(contentMap);
            log.info("chatGuide message : " + map);
            postMessage(map, msgType);
        }
        else {
            log.warn("customEvent() end. warn: '{}' is an unknown message type", msgType);
        }
    }

    private void postMessage(Map<String, Object> result, String msgType) {
        IFrame iframe = this.getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        // The target origin "*" lets the message reach the iframe whatever origin its page has.
        message.setOrigin("*");
        message.setContent(result);
        iframe.postMessage(message);
    }

    /**
     * Builds the init reply in stages, each returning at its own failure. Screen info failures
     * return a localized message, speech, presenter and employee failures return the exception's
     * own message, and an AI failure replaces the whole reply. For example, if getInitMsg throws
     * after all data loaded, the reply is just {state: error, errorMsg: ...}, without employeeRsp
     * or timestamp.
     */
    private Map<String, Object> initSendMessage(String scenenum) {

        Map<String, Object> result = new HashMap<>(4);
        result.put("state", "success");
        result.put("timestamp", System.currentTimeMillis());
        EmployeeRspDTO employeeRsp = new EmployeeRspDTO();
        try {
            // 页面信息
            employeeRsp.setInitPage_info(InteractScreenHelper.queryInteractScreenInfo(scenenum));
            log.info("initSendMessage info1 : " + employeeRsp.toString());
        }
        catch (Exception e) {
            result.put("errorMsg", ResManager.loadKDString("获取首页展示信息失败。", "FATVSSmartScreenFormPlugin_0",
                    "fi-fatvs-formplugin", new Object[0]));
            result.put("state", "error");
            log.error(e);
            return result;
        }
        // 语音合成和识别接口
        try {
            employeeRsp.setIflytek_audio(InteractScreenHelper.queryXfyunInfo());
            log.info("initSendMessage info2 : " + employeeRsp.toString());
            // 虚拟人配置信息
            employeeRsp.setIflytek_live(InteractScreenHelper.queryIflytekLiveInfo(scenenum));
            // 数字员工信息
            employeeRsp.setEmployee_info(InteractScreenHelper.queryEmployeeInfo(scenenum));
            log.info("initSendMessage info3 : " + employeeRsp.toString());
        }
        catch (Exception e) {
            result.put("errorMsg", e.getMessage());
            result.put("state", "error");
            log.error(e);
            return result;
        }
        // employeeRsp is added only after both data stages succeed, so error replies from those
        // stages hold just state, timestamp and errorMsg.
        result.put("employeeRsp", employeeRsp);
        log.info("initSendMessage info4 : " + employeeRsp.toString());
        try {
            // The AI service is built per message from the scene number, with no session id for
            // the opening message; its JSON reply is parsed into a map so the iframe receives an
            // object rather than a string.
            AiService aiService = FatvsAiServiceFactory.getInstanceFromInteractScene(scenenum, null);
            result.put("aiRsp", SerializationUtils.fromJsonString(aiService.getInitMsg(), LinkedHashMap.class));
        }
        catch (Exception e) {
            result = aiExceptionProcess("init", e);
        }
        return result;
    }

    private Map<String, Object> chatSendMessage(Map<String, Object> argMap) {
        // 定义消息结构
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("state", "success");
        resultMap.put("timestamp", System.currentTimeMillis());
        try {
            String sessionId = (String) argMap.get("sessionId");
            String inputContent = (String) argMap.get("inputContent");
            // The page supplies sessionId with each chat message, and the plugin keeps no
            // AiService between calls.
            AiService aiService = FatvsAiServiceFactory.getInstanceFromInteractScene(scenenum, sessionId);
            String aiResponse = aiService.chat(inputContent);
            resultMap.put("aiRsp", SerializationUtils.fromJsonString(aiResponse, LinkedHashMap.class));
        }
        catch (Exception e) {
            resultMap = aiExceptionProcess("chat", e);
        }
        return resultMap;
    }

    private Map<String, Object> chatGuideSendMessage(Map<String, Object> argMap) {
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("state", "success");
        resultMap.put("timestamp", System.currentTimeMillis());
        try {
            String sessionId = (String) argMap.get("sessionId");
            AiService aiService = FatvsAiServiceFactory.getInstanceFromInteractScene(scenenum, sessionId);
            String aiResponse = aiService.chatGuide();
            // Unlike chat, the guide reply is reshaped by analysisResult, and a blank AI reply
            // yields a null aiRsp.
            resultMap.put("aiRsp", analysisResult(aiResponse));
        }
        catch (Exception e) {
            resultMap = aiExceptionProcess("chatGuide", e);
        }
        return resultMap;
    }

    /**
     * Flattens the guide questions from the first element of "data" only. Each body entry becomes
     * a map with its selectAction title, any item url as pictureUrl and the text of "Small"-spaced
     * items as description; the result also copies the reply's code. For example, items
     * [{url:"q.png"},{text:"Ask me", spacing:"Small"}] give {title, pictureUrl:"q.png",
     * description:"Ask me"}.
     */
    private Map<String, Object> analysisResult(String aiResponse) throws IOException {
        log.info("chatGuideSendMessage aiResponse : " + aiResponse);
        if (StringUtils.isEmpty(aiResponse)) {
            // A null return differs from the empty map returned below when data or body is missing
            // or empty.
            return null;
        }
        Map<String, Object> response = new HashMap<>(8);
        Map<String, Object> aiResult = SerializationUtils.fromJsonString(aiResponse, LinkedHashMap.class);
        if (Objects.isNull(aiResult.get("data"))) {
            return response;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) aiResult.get("data");
        if (CollectionUtils.isEmpty(dataList)) {
            log.error("analysisResult data is empty");
            return response;
        }
        Map<String, Object> map = dataList.get(0);
        List<Map<String, Object>> bodyList = (List<Map<String, Object>>) map.get("body");
        if (CollectionUtils.isEmpty(bodyList)) {
            log.error("analysisResult body is empty");
            return response;
        }
        // 解析AI返回的数据后返回给插件的数据
        List<Map<String, Object>> bodyResponse = new ArrayList<>(8);
        for (Map<String, Object> body : bodyList) {
            // 每一项信息
            Map<String, Object> bodyMap = new HashMap<>(8);
            // 问题
            Map<String, Object> selectAction = (LinkedHashMap<String, Object>) body.get("selectAction");
            // 问题
            bodyMap.put("title", selectAction.get("title"));
            List<Map<String, Object>> columnsList = (List<Map<String, Object>>) body.get("columns");
            // Items are scanned in order and later matches overwrite earlier ones, so the last url
            // item and the last "Small" item win; items matching neither are ignored.
            for (Map<String, Object> column : columnsList) {
                List<Map<String, Object>> itemsList = (List<Map<String, Object>>) column.get("items");
                for (Map<String, Object> item : itemsList) {
                    Object url = item.get("url");
                    Object text = item.get("text");
                    Object spacing = item.get("spacing");
                    // A non-blank url takes precedence, so an item with both a url and Small
                    // spacing counts only as the picture.
                    if (StringUtils.isNotBlank(url)) {
                        // 图片
                        bodyMap.put("pictureUrl", url);
                    }
                    else if (StringUtils.isNotBlank(spacing) && "Small".equalsIgnoreCase(spacing.toString())) {
                        // 描述
                        bodyMap.put("description", text);
                    }
                }
            }
            bodyResponse.add(bodyMap);
        }
        response.put("data", bodyResponse);
        response.put("code", aiResult.get("code"));
        return response;
    }

    /**
     * ai接口调用异常处理
     *
     * @param invokeAiMethod
     *            调用AIservice发生异常的方法
     * @param e
     *            调用AIservice发生的异常
     * @return 封装好的结果集
     */
    private Map<String, Object> aiExceptionProcess(String invokeAiMethod, Exception e) {
        // The error reply has no timestamp; the exception's message goes only to the log, while
        // the page gets a fixed localized text.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("state", "error");
        resultMap.put("errorMsg", ResManager.loadKDString("获取AI返回信息失败。", "FATVSSmartScreenFormPlugin_1",
                "fi-fatvs-formplugin", new Object[0]));
        log.error(String.format("invoke '%s' occured exception: %s", invokeAiMethod, e.getMessage()), e);
        return resultMap;
    }

}
