/*
 * Looks up the interaction scene by its number and turns its robot id, app id and secret key into
 * a ChatRobotAiService bound to the given session. The method is stateless and builds a new client
 * on every call.
 */
package kd.fi.fatvs.business.core.aiservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按交互场景的机器人配置（机器人编码、应用标识、密钥）创建对话机器人客户端。
 */
public final class FatvsAiServiceFactory {

    /**
     * Static factory only.
     */
    private FatvsAiServiceFactory() {
    }

    /**
     * @param scenenum 交互场景编码
     * @param sessionId 会话标识，初始化时为 null
     */
    public static AiService getInstanceFromInteractScene(String scenenum, String sessionId) {
        DynamicObject scene = QueryServiceHelper.queryOne("fatvs_interactscene", "robotid,appid,secretkey",
                new QFilter("number", "=", scenenum).toArray());
        // A scene row without a robot id counts the same as a missing scene. The app id and the
        // key may still be empty, and the client then sends empty headers.
        if (scene == null || StringUtils.isEmpty(scene.getString("robotid"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("交互场景“%s”未配置对话机器人。",
                    "FatvsAiServiceFactory_0", "fi-fatvs-business"), scenenum));
        }
        return new ChatRobotAiService(scene.getString("robotid"), scene.getString("appid"),
                scene.getString("secretkey"), sessionId);
    }
}
