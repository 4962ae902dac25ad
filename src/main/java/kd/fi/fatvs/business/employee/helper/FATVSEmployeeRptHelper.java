/*
 * Builds the algo data sets of the digital employee list report from an employee data set the
 * caller supplies. getMaxSkillCnt counts assigned skills per employee to size the report's skill
 * columns. buildSkillDataSet spreads each employee's skills over that many icon and name column
 * pairs. statisticsSkillRuntimeDataSet joins runtime totals onto the employees. The employee data
 * set is only read through copy(), so the caller can still use it afterwards.
 */
package kd.fi.fatvs.business.employee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 数字员工列表报表的数据集构建。
 */
public final class FATVSEmployeeRptHelper {

    /**
     * Prefix of the algo keys passed to queryDataSet, so each query here gets a distinct name
     * under this class.
     */
    private static final String ALGO_KEY = FATVSEmployeeRptHelper.class.getName();

    // 员工基本信息字段
    private static final String[] EMP_FIELDS = {"id", "image", "name", "office", "position", "usertype"};

    // 运行数据合计字段
    private static final String[] SUM_FIELDS = {"totalcount", "peoplework", "savemoney"};

    private FATVSEmployeeRptHelper() {
    }

    /** 员工分配技能数的最大值。 */
    public static int getMaxSkillCnt(ORM orm, DataSet empDataSet) {
        Set<Object> empIds = getEmpIds(empDataSet);
        // With no employees the method returns 0 without querying.
        if (empIds.isEmpty()) {
            return 0;
        }
        Map<Object, Integer> skillCntMap = new LinkedHashMap<>();
        try (DataSet skillDataSet = querySkillDataSet(orm, new QFilter("employee", "in", empIds))) {
            for (Row row : skillDataSet) {
                // Each skill row adds one to its employee; employee A with 3 rows and B with 5
                // gives a maximum of 5.
                skillCntMap.merge(row.get("employee"), 1, Integer::sum);
            }
        }
        return skillCntMap.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    /** 员工及其运行数据合计（totalcount、peoplework、savemoney），没有运行数据的员工也保留。 */
    public static DataSet statisticsSkillRuntimeDataSet(ORM orm, DataSet empDataSet, QFilter runtimeDataFilter) {
        QFilter empFilter = new QFilter("employee", "in", getEmpIds(empDataSet));
        DataSet sumDataSet;
        try (DataSet runtimeDataSet = orm.queryDataSet(ALGO_KEY + ".statistics", "fatvs_skill_runtimedata",
            "employee," + String.join(",", SUM_FIELDS), new QFilter[] {runtimeDataFilter, empFilter})) {
            // Sums per employee; the summed columns keep the names totalcount, peoplework and
            // savemoney that select uses below.
            sumDataSet = runtimeDataSet.groupBy(new String[] {"employee"}).sum(SUM_FIELDS[0]).sum(SUM_FIELDS[1])
                .sum(SUM_FIELDS[2]).finish();
        }
        // A left join on employee id keeps employees without runtime rows, and their sums come out
        // null.
        return empDataSet.copy().leftJoin(sumDataSet).on("id", "employee").select(EMP_FIELDS, SUM_FIELDS).finish();
    }

    /** 每名员工一行：empid、skillimg1..N、skillname1..N（技能图标地址与名称，按技能id顺序）。 */
    public static DataSet buildSkillDataSet(ORM orm, int maxSkillCnt) {
        Map<Object, List<String[]>> empSkillMap = new LinkedHashMap<>();
        // Loads the skills of all employees, not only the report's, ordered by id, so skill slots
        // follow id order.
        DataSet skillDataSet = querySkillDataSet(orm, new QFilter("employee", "!=", 0L));
        // copy() is read here so the original set can still be grouped below.
        for (Row row : skillDataSet.copy()) {
            empSkillMap.computeIfAbsent(row.get("employee"), k -> new ArrayList<>())
                .add(new String[] {getIconUrl(row.getString("picturefield")), row.getString("name")});
        }
        // One empid column plus an image and a name per slot; maxSkillCnt 2 gives empid,
        // skillimg1, skillname1, skillimg2, skillname2.
        String[] fieldNames = new String[maxSkillCnt * 2 + 1];
        fieldNames[0] = "empid";
        for (int i = 1; i <= maxSkillCnt; i++) {
            fieldNames[i * 2 - 1] = "skillimg" + i;
            fieldNames[i * 2] = "skillname" + i;
        }
        RowMeta rowMeta = new RowMeta(fieldNames);
        // 每名员工一行，技能依次展开为图标、名称
        return skillDataSet.groupBy(new String[] {"employee"}).finish().map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[fieldNames.length];
                values[0] = row.get("employee");
                List<String[]> skills = empSkillMap.get(values[0]);
                // Skills beyond maxSkillCnt are dropped and unused slots stay null; one skill with
                // maxSkillCnt 3 fills only skillimg1 and skillname1.
                for (int i = 0; i < Math.min(maxSkillCnt, skills.size()); i++) {
                    values[i * 2 + 1] = skills.get(i)[0];
                    values[i * 2 + 2] = skills.get(i)[1];
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    private static DataSet querySkillDataSet(ORM orm, QFilter empFilter) {
        return orm.queryDataSet(ALGO_KEY + ".skill", "fatvs_skill", "id,employee,picturefield,name",
            new QFilter[] {empFilter, new QFilter("distributestatus", "=", Boolean.TRUE)}).orderBy(new String[] {"id"});
    }

    private static Set<Object> getEmpIds(DataSet empDataSet) {
        Set<Object> empIds = new HashSet<>();
        for (Row row : empDataSet.copy()) {
            empIds.add(row.get("id"));
        }
        return empIds;
    }

    /** 预置图标（icons、/kingdee 路径）取本租户域名，上传的图标取完整地址。 */
    private static String getIconUrl(String picture) {
        // Blank paths and absolute http or https addresses are returned unchanged.
        if (StringUtils.isEmpty(picture) || picture.startsWith("http")) {
            return picture;
        }
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        if (picture.contains("/icons")) {
            // The part from /icons on is kept and prefixed with this tenant's domain;
            // a/b/icons/x.png gives the domain plus /icons/x.png.
            return webUrl + picture.substring(picture.indexOf("/icons"));
        }
        if (picture.contains("/kingdee")) {
            return webUrl + picture.substring(picture.indexOf("/kingdee"));
        }
        return UrlService.getImageFullUrl(picture);
    }
}
