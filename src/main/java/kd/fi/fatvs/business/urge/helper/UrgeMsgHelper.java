/*
 * Lists, marks read and deletes urge messages. Every operation is limited by receiverFilter to
 * messages whose receiver is the current user. Paging is done in memory: the query loads every
 * matching row newest first, and the requested slice is copied into maps of display fields. Both
 * read-marking overloads build a filter and pass it to markRead, which saves only the messages
 * that were still unread.
 */
package kd.fi.fatvs.business.urge.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 当前用户收到的催办消息（fatvs_urgemsg）的查询、已读与删除。
 */
public final class UrgeMsgHelper {

    private static final String ENTITY = "fatvs_urgemsg";

    private UrgeMsgHelper() {
    }

    /** 分页查询催办消息（最新的在前），可只查未读、按标题模糊过滤；带总数与未读数。 */
    public static Map<String, Object> queryUrgeMsgByPage(int pageIndex, int pageSize, Boolean unread, String name) {
        QFilter filter = receiverFilter();
        // A null or false unread flag lists read and unread messages alike.
        if (Boolean.TRUE.equals(unread)) {
            filter.and(new QFilter("isread", "=", Boolean.FALSE));
        }
        if (StringUtils.isNotEmpty(name)) {
            filter.and(new QFilter("name", "like", "%" + name + "%"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "id,name,content,employee.name employeename,isread,createtime", filter.toArray(), "createtime desc");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> data = new ArrayList<>();
        // Pages count from 1, and an index of 0 or less is treated as page 1; page 3 of size 10
        // covers rows 20 to 29, clipped to the row count.
        int from = Math.max(pageIndex - 1, 0) * pageSize;
        for (int i = from; i < Math.min(from + pageSize, rows.size()); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> map = new LinkedHashMap<>();
            // 页面删除时把 id 以文本传回
            map.put("id", row.getString("id"));
            map.put("name", row.getString("name"));
            map.put("content", row.getString("content"));
            map.put("employeename", row.getString("employeename"));
            map.put("isread", row.getBoolean("isread"));
            map.put("createtime", row.get("createtime") == null ? "" : format.format(row.getDate("createtime")));
            data.add(map);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNumber", pageIndex);
        page.put("pageSize", pageSize);
        // total counts every matching row, not just the slice. unreadcount ignores the unread and
        // name filters and counts all of the user's unread messages.
        page.put("total", rows.size());
        page.put("unreadcount", QueryServiceHelper.query(ENTITY, "id",
                receiverFilter().and(new QFilter("isread", "=", Boolean.FALSE)).toArray()).size());
        page.put("data", data);
        return page;
    }

    /** 全部未读置为已读；没有未读时返回 false。 */
    public static boolean modifyUrgeMsgRead() {
        // Returns false only when the user has no unread messages.
        return markRead(receiverFilter().and(new QFilter("isread", "=", Boolean.FALSE)));
    }

    /** 这些消息置为已读；其中没有当前用户的消息时返回 false。 */
    public static boolean modifyUrgeMsgRead(List<Long> ids) {
        // Ids belonging to other users are filtered out; the result is true if any listed message
        // is the user's, even when all were already read.
        return markRead(receiverFilter().and(new QFilter("id", "in", ids)));
    }

    /**
     * Deletes only a message owned by the current user; returns false when nothing was removed.
     */
    public static boolean delUrgeMsg(long id) {
        return DeleteServiceHelper.delete(ENTITY, receiverFilter().and(new QFilter("id", "=", id)).toArray()) > 0;
    }

    private static boolean markRead(QFilter filter) {
        DynamicObject[] msgs = BusinessDataServiceHelper.load(ENTITY, "id,isread,readtime", filter.toArray());
        if (msgs.length == 0) {
            return false;
        }
        // One timestamp is shared by every message marked in this call.
        Date now = new Date();
        List<DynamicObject> unread = new ArrayList<>();
        for (DynamicObject msg : msgs) {
            if (!msg.getBoolean("isread")) {
                msg.set("isread", Boolean.TRUE);
                msg.set("readtime", now);
                unread.add(msg);
            }
        }
        // Messages already read keep their earlier read time; if all loaded messages were read,
        // update receives an empty array.
        SaveServiceHelper.update(unread.toArray(new DynamicObject[0]));
        return true;
    }

    private static QFilter receiverFilter() {
        return new QFilter("receiver", "=", RequestContext.get().getCurrUserId());
    }
}
