/*
 * Client-side navigation helpers. showInteraction opens the interaction form as a slide-out panel
 * on the right, and closeSlideBill closes a slide panel. gotoApp opens or re-activates an app home
 * page in the main view, activatePage re-activates an open page with refreshed custom parameters,
 * and showTestVideo shows a video form modally. showInteraction does not pass its parameters to
 * the form; it stores them in the distributed cache under a key built from the current user id, so
 * any reader must use the same key. Client actions are queued through the view's IClientViewProxy.
 */
package kd.fi.fatvs.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;

public class FATVSFormPluginUtil {
    /**
     * The current user id is appended to this prefix, so each showInteraction call overwrites the
     * earlier entry for the same user.
     */
    private final static String paramCacheKeyPrefix  = "FATVSRightParam_";

    private static final String KEY_TABINTERACTION = "tabinteraction";	//智能问答控件
    
    private static final String KEY_TABHOME = "tabhome";	//智能问答首页
    
    
    /**
     * 缓存交互参数后，从右侧滑出打开交互页面
     * @param view
     * @param employeeId
     * @param tabIdx
     * @param backHomePage
     */
    public static void showInteraction(IFormView view, long employeeId, int tabIdx, boolean backHomePage) {
        Map<String, Object> paramMap = new HashMap<String, Object>(4);
        paramMap.put("employeeId", employeeId);
        // A tab index outside 0 to 2 falls back to 0; for example, 3 or -1 becomes 0. supTabIdx is
        // always 1 here.
        paramMap.put("tabIdx", 0 <= tabIdx && tabIdx <= 2 ? tabIdx : 0);
        paramMap.put("backHomePage", backHomePage);
        paramMap.put("supTabIdx", 1);
        // The parameters are serialized to JSON and cached before any client action is queued.
        FatvsDistributeCache.put(paramCacheKeyPrefix + RequestContext.get().getCurrUserId(), SerializationUtils.toJsonString(paramMap));

        Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("direction", "right");
        map.put("formId", "fatvs_interaction");
        Map<String, Object> offset = new HashMap<String, Object>(1);
        offset.put("top", "50");
        map.put("offsetInAllDC", offset);
        // Two actions are queued in this order. setSlideBillFormId sets the panel's direction and
        // a top offset of "50" for the form, and showSlideBill then opens it.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("setSlideBillFormId", map);
        Map<String, Object> showSlideBill = new HashMap<String, Object>(1);
        showSlideBill.put("formId", "fatvs_interaction");
        proxy.addAction("showSlideBill", showSlideBill);
    }

    /**
     * 关闭滑出页面，交互页面关闭时切回首页签
     * @param view
     * @param formid
     */
    public static void closeSlideBill(IFormView view, String formid) {
        Map<String, Object> showSlideBill = new HashMap<String, Object>(2);
        showSlideBill.put("formId", formid);
        // Setting show to false turns the same showSlideBill action into a close request.
        showSlideBill.put("show", Boolean.FALSE);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("showSlideBill", showSlideBill);
        
        // The view is cast to FormView to read its form id. Only when the view is the interaction
        // form itself is its tab control switched back to the home tab.
        if("fatvs_interaction".equals(((FormView)view).getFormId())) {
            Tab tabInteractionAp = view.getControl(KEY_TABINTERACTION);
            tabInteractionAp.activeTab(KEY_TABHOME);
        }
    }

    /**
     * 前往应用：已打开则激活，否则在新页签中打开
     * @param view
     * @param caption
     * @param appId
     * @param iconUrl
     * @param appHome
     * @param formId
     * @param formCaption
     * @return
     */
    public static boolean gotoApp(IFormView view, String caption, String appId, String iconUrl, String appHome, String formId, String formCaption) {
            IFormView mainView = view.getMainView();//主界面
        
            // Without a main view, a tip is shown and false is returned. Every other path returns
            // true.
            if (mainView == null) {
                view.showTipNotification(ResManager.loadKDString("开发平台中无根页面，无法前往应用。",
                		"FATVSFormPluginUtil_1", "fi-fatvs-formplugin", new Object[0]));
		return false;
            }
            String mainViewPageId = mainView.getPageId();
            // The page id is the app id followed by the main page id; for example, "ab" and "P1"
            // give "abP1". Later calls use this id to find the same tab again.
            String appPageId = appId + mainViewPageId;
            IFormView appPageView = mainView.getViewNoPlugin(appPageId);
            if (null != appPageView) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("view", view);
                map.put("appname", caption);
                // An empty appHome falls back to appId + "_apphome". activatePage reads only the
                // "customparameters" entry, which this map does not contain, so only the removal
                // of old values takes effect.
                map.put("formnumber", StringUtils.isEmpty(appHome) ? appId + "_apphome" : appHome);
                map.put("parametertype", "FormShowParameter");
                FATVSFormPluginUtil.activatePage(appPageId, view, map);
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(StringUtils.isEmpty(appHome) ? appId + "_apphome" : appHome);
                showParameter.setCaption(caption);
                showParameter.setAppId(appId);
                showParameter.setCustomParam("appid", appId);
                showParameter.setCustomParam("appImageUrl", iconUrl);
                showParameter.setCustomParam("appname", caption);
                // The app opens as a new tab in the "tabap" container, under the fixed page id, so
                // a later call finds it through getViewNoPlugin.
                showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                showParameter.getOpenStyle().setTargetKey("tabap");
                showParameter.setPageId(appPageId);
                mainView.showForm(showParameter);
                // The main view's queued open-form action is sent through the current view.
                view.sendFormAction(mainView);
            }
        
        return true;
    }
    
    /**
     * 激活已打开的页面，并传递自定义参数
     * @param pageid
     * @param view
     * @param params
     */
    public static void activatePage(String pageid, IFormView view, Map<String, Object> params) {
        IFormView formView = view.getViewNoPlugin(pageid);
        // For pages whose service app is "bos", the view is fetched again with getView, and
        // updateView is called on it after activation.
        if (formView != null && "bos".equals(formView.getFormShowParameter().getServiceAppId())) {
            formView = view.getView(pageid);
        }
        if (formView != null) {
            // Nothing happens when the target page is the calling page itself.
            if (!view.getPageId().equalsIgnoreCase(formView.getPageId())) {
                
                Map<String,Object> customparameters = (Map<String, Object>)params.get("customparameters");
                    
                // Old values are removed first so they do not carry over from an earlier
                // activation. Only new values that are not null are then set.
                formView.getFormShowParameter().getCustomParams().remove("messageId");
                formView.getFormShowParameter().getCustomParams().remove("tabType");
                formView.getFormShowParameter().getCustomParams().remove("openPage");
                if(customparameters != null) {
                    if (customparameters.get("messageId") != null) {
                        formView.getFormShowParameter().setCustomParam("messageId" ,customparameters.get("messageId"));
                    }
                    if (customparameters.get("tabType") != null) {
                        formView.getFormShowParameter().setCustomParam("tabType" ,customparameters.get("tabType"));
                    }
                    if (customparameters.get("openPage") != null) {
                        formView.getFormShowParameter().setCustomParam("openPage" ,customparameters.get("openPage"));
                    }
                }
                formView.getFormShowParameter().setHasRight(true);
                formView.activate();
                if ("bos".equals(formView.getFormShowParameter().getServiceAppId())) {
                    formView.updateView();
                }
                // The target view's actions are sent through the calling view.
                view.sendFormAction(formView);
            }
            
        } else {
            // A page that cannot be found is reported as a session timeout.
            view.showTipNotification(ResManager.loadKDString("系统已超时，请重新刷新登录。","FATVSFormPluginUtil_0",
                    "fi-fatvs-formplugin",new Object[] {}));
        }
        
    }
    
    /**
     * 以模态方式打开测试视频页面
     * @param view
     * @param videoUrl
     */
    public static void showTestVideo(IFormView view, String videoUrl) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fatvs_testvideo");
        Map<String, Object> customParams = parameter.getCustomParams();
        // The URL reaches the modal form as the custom parameter "videourl".
        customParams.put("videourl", videoUrl);

        // 设置页面打开方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开页面
        view.showForm(parameter);
    }
}
