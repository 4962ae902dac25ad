/*
 * Hosts a static HTML page in an iframe and acts on the JSON messages that page raises as custom
 * events. afterBindData points the iframe at the page, and customEvent takes the "content" object
 * out of the event arguments and dispatches on its msgType. A "closeWindow" message closes the
 * fatvs_interaction slide page. "openEmployee" stores per-user parameters in the distributed cache
 * and switches to the warning tab. "goToApp" opens the fatvs application after a permission check
 * and closes the slide page only when the app opens; unknown or missing msgType values are
 * ignored.
 */
package kd.fi.fatvs.formplugin.interaction;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fatvs.common.cache.FatvsDistributeCache;
import kd.fi.fatvs.formplugin.util.FATVSFormPluginUtil;

/**
 * 交互首页
 *
 */
public class FATVSInteractionHomeFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(FATVSInteractionHomeFormPlugin.class);
    /**
     * Joined with the current user id to form the cache key, so each user's parameters sit under
     * their own entry, e.g. user 1001 gets "FATVSRightParam_1001".
     */
    private static final String paramCacheKeyPrefix = "FATVSRightParam_";
    private static final String IFRAMEAP = "iframeap";
    private static final String URL = "kingdee\\fi\\fatvs\\fatvs_app_index\\window.html";
    private static final String KEY_TABINTERACTION = "tabinteraction";
    private static final String KEY_TABWARN = "tabwarn";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFrame iframe = this.getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        final IFormView view = this.getView();
        if (StringUtils.isNotEmpty(e.getEventArgs())) {
            // Event arguments arrive as a JSON object with the payload nested under "content",
            // which must itself be a JSON object for the cast below to hold.
            Map<String, Object> argMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
            Object content = argMap.get("content");
            if (content == null) {
                log.error("customEvent() end. error: content is null");
                return;
            }
            Map<String, Object> contentMap = (Map<String, Object>) content;
            Object msgType = contentMap.get("msgType");
            // A missing msgType ends the handler without logging anything.
            if (msgType != null) {
                switch (msgType.toString()) {
                    case "closeWindow":
                        //关闭侧滑页面
                        FATVSFormPluginUtil.closeSlideBill(view, "fatvs_interaction");
                        break;
                    case "openEmployee":
                        Object employeeId = contentMap.get("employeeId");
                        if (employeeId == null) {
                            log.error("customEvent() end. error: employeeId is null");
                            return;
                        }
                        Map<String, Object> paramMap = new HashMap<>(4);
                        // employeeId may arrive as a JSON number or a string; toString followed by
                        // Long.parseLong turns both into a long, and a non-numeric value throws
                        // NumberFormatException out of this handler.
                        paramMap.put("employeeId", Long.parseLong(employeeId.toString()));
                        paramMap.put("tabIdx", 0);
                        paramMap.put("backHomePage", Boolean.TRUE);
                        paramMap.put("supTabIdx", 1);
                        
                        Tab tabInteractionAp = view.getControl(KEY_TABINTERACTION);
                        // The parameters are serialized to JSON and written before the tab switch,
                        // so they are already in the cache when the warning tab is activated and
                        // selected.
                        FatvsDistributeCache.put(paramCacheKeyPrefix + RequestContext.get().getCurrUserId(), SerializationUtils.toJsonString(paramMap));
                        tabInteractionAp.activeTab(KEY_TABWARN);
                        tabInteractionAp.selectTab(KEY_TABWARN);
                        break;
                    case "goToApp":
                        // Permission means the fatvs application's id is among the current user's
                        // business apps; without it only a tip is shown.
                        boolean match = PermissionServiceHelper.getUserBizApps(RequestContext.get().getCurrUserId()).contains(AppMetadataCache.getAppInfo("fatvs").getId());
                        if (!match) {
                            view.showTipNotification(ResManager.loadKDString("没有数字员工管理-首页的权限。", "FATVSInteractionHomeFormPlugin_1", "fi-fatvs-formplugin", new Object[0]));
                            break;
                        }
                        DynamicObject bizAppDyo = QueryServiceHelper.queryOne("bos_devportal_bizapp", "image", new QFilter("number", "=", "fatvs").toArray());
                        String image = bizAppDyo.getString("image");
                        // The stored icon path may start with a slash, and only the first one is
                        // dropped, e.g. "/icons/app.png" becomes "icons/app.png" before it is
                        // passed to gotoApp.
                        if (StringUtils.isNotEmpty(image) && image.startsWith("/")) {
                            image = image.replaceFirst("/", "");
                        }
                        boolean success = FATVSFormPluginUtil.gotoApp(view,
                                ResManager.loadKDString("数字员工管理", "FATVSInteractionHomeFormPlugin_0", "fi-fatvs-formplugin", new Object[0]),
                                "fatvs",
                                image,
                                "fatvs_apphome",
                                null,
                                null);
                        if (success) {
                            // 打开数字员工，则关闭侧滑页面。 否则侧滑页面不关闭。
                            FATVSFormPluginUtil.closeSlideBill(view, "fatvs_interaction");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
