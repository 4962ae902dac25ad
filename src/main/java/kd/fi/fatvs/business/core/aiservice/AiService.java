package kd.fi.fatvs.business.core.aiservice;

import java.io.IOException;

/**
 * 智能交互的 AI 服务（对话机器人）客户端；各方法返回机器人应答的 JSON 文本。
 */
public interface AiService {

    /** 初始化会话，返回欢迎信息（JSON 对象）。 */
    String getInitMsg() throws IOException;

    /** 发送用户输入，返回回答（JSON 对象）。 */
    String chat(String inputContent) throws IOException;

    /** 获取引导问题（JSON 对象，data[0].body 为卡片）。 */
    String chatGuide() throws IOException;
}
