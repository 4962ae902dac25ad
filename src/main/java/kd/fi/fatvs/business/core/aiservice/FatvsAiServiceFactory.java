package kd.fi.fatvs.business.core.aiservice;

/**
 * 按交互场景的配置创建 AI 服务客户端。
 */
public final class FatvsAiServiceFactory {

    private FatvsAiServiceFactory() {
    }

    /**
     * @param scenenum 交互场景编码
     * @param sessionId 会话标识，初始化时为 null
     */
    public static AiService getInstanceFromInteractScene(String scenenum, String sessionId) {
        throw new UnsupportedOperationException("TODO");
    }
}
