/*
 * Serves the GPT dialogue page for the current user. It builds the websocket address and lists
 * digital employees with their dialogue skills. It pages, reads, renames and deletes the user's
 * dialogue histories, stores the user's default employee and saves a comment on one message row.
 * Every history and default-employee query goes through userFilter, so records are scoped by the
 * current user id from RequestContext. Messages live in the entryentity rows of a history, and
 * getEmpDialoguSkill calls getDefaultEmpId to flag the default employee.
 */
package kd.fi.fatvs.business.dialogue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import kd.bos.url.UrlService;

/**
 * GPT 对话页面的服务：连接地址、对话技能、历史记录（fatvs_dialoguehistory，消息在分录中）、
 * 默认员工（fatvs_defaultemp）与评价。历史与默认员工都只取当前用户的。
 */
public final class FatvsDialogueHelper {

    /**
     * History header entity; its entryentity rows hold the messages with role, content, sendtime
     * and comment.
     */
    private static final String HISTORY = "fatvs_dialoguehistory";
    /**
     * saveOrModifyDefaultEmp reuses the row it finds by user instead of adding another one.
     */
    private static final String DEFAULT_EMP = "fatvs_defaultemp";
    private static final String WS_PATH = "/websocket/fatvs/dialogue";

    private FatvsDialogueHelper() {
    }

    /** 对话页面的 websocket 地址：应用域名（设置 domainUrl）换成 ws 协议，带上对话标识与租户。 */
    public static String getWebSocketUrl(String identify) {
        String domain = UrlService.getDomainContextUrl().replaceFirst("^http", "ws");
        // Tenant code and identify both pass through encode, which sends a null value as an empty
        // parameter.
        return domain + WS_PATH + "?tenant=" + encode(RequestContext.get().getTenantCode()) + "&identify="
                + encode(identify);
    }

    /** 数字员工及其对话技能，当前用户的默认员工标记 isdefault。 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getEmpDialoguSkill() {
        // Only dialogue skills bound to an employee are loaded. Sorting by employee number and
        // then skill number sets both the employee order and each employee's skill order in the
        // result.
        QFilter filter = new QFilter("dialogueskill", "=", Boolean.TRUE).and(new QFilter("employee", "!=", 0L));
        DynamicObject[] skills = BusinessDataServiceHelper.load("fatvs_skill",
                "id,number,name,guidelang,employee,entryentity.question", filter.toArray(), "employee.number,number");
        // Read once before the loop. It is 0 when the user has no default, and then no employee is
        // flagged, since skills with employee 0 are filtered out.
        long defaultEmpId = getDefaultEmpId();
        Map<Object, Map<String, Object>> employees = new LinkedHashMap<>();
        for (DynamicObject skill : skills) {
            DynamicObject employee = skill.getDynamicObject("employee");
            // The first skill of each employee builds that employee's map. The LinkedHashMap keeps
            // first-seen order, so employees come out in employee-number order with their skills
            // grouped under skills.
            Map<String, Object> emp = employees.computeIfAbsent(employee.getPkValue(), pk -> {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", String.valueOf(pk));
                map.put("number", employee.getString("number"));
                map.put("name", employee.getString("name"));
                String avatar = employee.getString("avatar");
                map.put("avatar", StringUtils.isBlank(avatar) ? "" : UrlService.getImageFullUrl(avatar));
                map.put("isdefault", employee.getLong("id") == defaultEmpId);
                map.put("skills", new ArrayList<Map<String, Object>>());
                return map;
            });
            List<String> questions = new ArrayList<>();
            // Guide questions of the skill, in entry order; for example, two entry rows give a
            // two-element list.
            skill.getDynamicObjectCollection("entryentity").forEach(row -> questions.add(row.getString("question")));
            Map<String, Object> skillMap = new LinkedHashMap<>();
            skillMap.put("id", String.valueOf(skill.getPkValue()));
            skillMap.put("number", skill.getString("number"));
            skillMap.put("name", skill.getString("name"));
            skillMap.put("guidelang", skill.getString("guidelang"));
            skillMap.put("questions", questions);
            ((List<Map<String, Object>>) emp.get("skills")).add(skillMap);
        }
        return new ArrayList<>(employees.values());
    }

    /** 分页查询当前用户的对话历史（最近修改的在前），按名称模糊过滤。 */
    public static Map<String, Object> queryHistory(int pageIndex, int pageSize, String name) {
        // userFilter returns a new filter on every call, so the name condition added below narrows
        // only this query.
        QFilter filter = userFilter();
        if (StringUtils.isNotEmpty(name)) {
            filter.and(new QFilter("name", "like", "%" + name + "%"));
        }
        // All matching rows are read and the page is cut in memory; the full row count also gives
        // total.
        DynamicObjectCollection rows = QueryServiceHelper.query(HISTORY,
                "number,name,employee.name employeename,createtime,modifytime", filter.toArray(), "modifytime desc");
        List<Map<String, Object>> data = new ArrayList<>();
        // Pages are 1-based, and an index of 0 or less is treated as 1. pageIndex 3, pageSize 10
        // and 25 rows give from 20 and rows 20 to 24; pageIndex 4 gives from 30 and an empty data
        // list.
        int from = Math.max(pageIndex - 1, 0) * pageSize;
        for (int i = from; i < Math.min(from + pageSize, rows.size()); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("number", row.getString("number"));
            map.put("name", row.getString("name"));
            map.put("employeename", row.getString("employeename"));
            map.put("createtime", format(row.get("createtime")));
            map.put("modifytime", format(row.get("modifytime")));
            data.add(map);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        // The requested index is echoed unchanged, even when it was clamped for the row offset.
        page.put("pageNumber", pageIndex);
        page.put("pageSize", pageSize);
        page.put("total", rows.size());
        page.put("data", data);
        return page;
    }

    /** 当前用户一个对话的消息，按顺序。 */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Null when the number is unknown or belongs to another user, which gives an empty list.
        DynamicObject history = loadHistory(number);
        if (history == null) {
            return list;
        }
        for (DynamicObject row : history.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", String.valueOf(row.getPkValue()));
            map.put("role", row.getString("role"));
            map.put("content", row.getString("content"));
            map.put("sendtime", format(row.get("sendtime")));
            map.put("comment", row.getString("comment"));
            list.add(map);
        }
        return list;
    }

    /** 重命名对话；没有这个对话时返回 false。 */
    public static boolean modifyHistory(String number, String name) {
        DynamicObject history = loadHistory(number);
        if (history == null) {
            return false;
        }
        // modifytime is set here so the renamed dialogue moves to the top of queryHistory, which
        // sorts by it.
        history.set("name", name);
        history.set("modifytime", new Date());
        SaveServiceHelper.update(history);
        return true;
    }

    public static boolean deleteHistory(String number) {
        // Deletes only the current user's history with this number, and returns true when at least
        // one row was removed.
        return DeleteServiceHelper.delete(HISTORY, userFilter().and(new QFilter("number", "=", number)).toArray()) > 0;
    }

    /** 保存当前用户的默认数字员工；员工不存在时返回 false。 */
    public static boolean saveOrModifyDefaultEmp(long employeeId) {
        // The employee id is checked first so the default never points to a missing employee.
        if (!QueryServiceHelper.exists("fatvs_employee", employeeId)) {
            return false;
        }
        DynamicObject defaultEmp = BusinessDataServiceHelper.loadSingle(DEFAULT_EMP, "id,user,employee,modifytime",
                userFilter().toArray());
        if (defaultEmp == null) {
            defaultEmp = BusinessDataServiceHelper.newDynamicObject(DEFAULT_EMP);
            // A new row needs its owner set, otherwise userFilter would not find it on later
            // reads.
            defaultEmp.set("user", RequestContext.get().getCurrUserId());
        }
        defaultEmp.set("employee", employeeId);
        defaultEmp.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{defaultEmp});
        return true;
    }

    /** 保存对当前用户某条回答（消息分录行 id）的评价；没有这条回答时返回 false。 */
    public static boolean editContentComment(String contentId, String comment) {
        // Entry row ids are numeric, so any other text returns false before parsing or querying.
        if (!contentId.matches("\\d+")) {
            return false;
        }
        long rowId = Long.parseLong(contentId);
        // Filtering on entryentity.id together with the user finds the history that owns this row,
        // so a message of another user returns false.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(HISTORY, "id,entryentity.comment",
                userFilter().and(new QFilter("entryentity.id", "=", rowId)).toArray());
        if (history == null) {
            return false;
        }
        // Only the row with that id gets the comment; the other rows keep theirs.
        history.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getLong("id") == rowId)
                .forEach(row -> row.set("comment", comment));
        SaveServiceHelper.update(history);
        return true;
    }

    private static long getDefaultEmpId() {
        DynamicObject row = QueryServiceHelper.queryOne(DEFAULT_EMP, "employee", userFilter().toArray());
        // 0 means no default employee is stored.
        return row == null ? 0L : row.getLong("employee");
    }

    private static DynamicObject loadHistory(String number) {
        return BusinessDataServiceHelper.loadSingle(HISTORY, "id,number,name,modifytime,entryentity",
                userFilter().and(new QFilter("number", "=", number)).toArray());
    }

    private static QFilter userFilter() {
        // A new filter is built on each call because callers add conditions to it with and().
        return new QFilter("user", "=", RequestContext.get().getCurrUserId());
    }

    private static String format(Object date) {
        // Null becomes an empty string. A new SimpleDateFormat is made per call because that class
        // is not thread-safe.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) date);
    }

    private static String encode(String text) {
        // URLEncoder uses form encoding, so a space becomes + and null becomes an empty value.
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }
}
