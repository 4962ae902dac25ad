package kd.fi.fatvs.business.urge.helper;

import java.util.List;
import java.util.Map;

/**
 * 催办消息的查询、已读与删除。
 */
public final class UrgeMsgHelper {

    private UrgeMsgHelper() {
    }

    /** 分页查询催办消息。 */
    public static Map<String, Object> queryUrgeMsgByPage(int pageIndex, int pageSize, Boolean unread, String name) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 全部未读置为已读；没有未读时返回 false。 */
    public static boolean modifyUrgeMsgRead() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean modifyUrgeMsgRead(List<Long> ids) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean delUrgeMsg(long id) {
        throw new UnsupportedOperationException("TODO");
    }
}
