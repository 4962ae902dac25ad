package kd.fi.fatvs.business.dialogue;

import java.util.List;
import java.util.Map;

/**
 * GPT 对话页面的服务：连接地址、对话技能、历史记录、默认员工与评价。
 */
public final class FatvsDialogueHelper {

    private FatvsDialogueHelper() {
    }

    /** 对话页面的 websocket 地址。 */
    public static String getWebSocketUrl(String identify) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 数字员工及其对话技能。 */
    public static List<Map<String, Object>> getEmpDialoguSkill() {
        throw new UnsupportedOperationException("TODO");
    }

    /** 分页查询对话历史，按名称过滤。 */
    public static Map<String, Object> queryHistory(int pageIndex, int pageSize, String name) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 一个对话的消息。 */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 重命名对话。 */
    public static boolean modifyHistory(String number, String name) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean deleteHistory(String number) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 保存当前用户的默认数字员工。 */
    public static boolean saveOrModifyDefaultEmp(long employeeId) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 保存对某条回答的评价。 */
    public static boolean editContentComment(String contentId, String comment) {
        throw new UnsupportedOperationException("TODO");
    }
}
