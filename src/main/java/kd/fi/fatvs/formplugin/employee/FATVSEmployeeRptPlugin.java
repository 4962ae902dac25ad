/*
 * Builds the data behind the digital-employee report. It queries employees with entrystatus 1,
 * optionally filtered by office, and derives their workload statistics over the chosen time range.
 * It then left-joins a per-employee row of skill icons and names, and rewrites image paths for
 * usertype 0 rows onto the tenant's domain. query stores the largest skill count in maxSkillCnt,
 * and getColumns reads it to add one merged icon-and-name column group per skill. So query must
 * run on the same instance before getColumns for the skill columns to appear.
 */
package kd.fi.fatvs.formplugin.employee;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.employee.helper.FATVSEmployeeRptHelper;

/**
 * 数字员工列表报表插件
 */
public class FATVSEmployeeRptPlugin extends AbstractReportListDataPlugin {

    // 技能最大个数
    int maxSkillCnt = 0;

    @Override
    public DataSet query(ReportQueryParam param, Object object) throws Throwable {

        ORM orm = ORM.create();

        // 过滤查询条件
        QFilter empFilter = new QFilter("entrystatus", "=", "1");
        // 1=1 is a neutral start that time bounds can be and-ed onto; if no statistics filter item
        // arrives, no time bound applies to the runtime data.
        QFilter runtimeDataFilter = QFilter.of("1=1");

        // 表头过滤
        FilterInfo filter = param.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        List<FilterItemInfo> headItems = filter.getTableHeadFilterItems();
        // Header filter items are appended to the query-panel items so one switch handles both;
        // this adds to the list returned by getFilterItems.
        filterItems.addAll(headItems);
        for (FilterItemInfo itemInfo : filterItems) {
            String propName = itemInfo.getPropName();
            switch (propName) {
                // 行政组织 使用的是查询的表头项
                case "officefilter.id":
                    empFilter.and("office", itemInfo.getCompareType(), itemInfo.getValue());
                    break;
                case "statisticsfilter":
                    // A time range arrives as separate items: a >= item bounds begintime and any
                    // other compare type bounds endtime, so ">= X" becomes begintime >= X and "<=
                    // Y" becomes endtime <= Y.
                    runtimeDataFilter.and(">=".equalsIgnoreCase(itemInfo.getCompareType()) ? "begintime" : "endtime",
                        itemInfo.getCompareType(), itemInfo.getValue());
                default:
                    break;
            }
        }

        // 查询数字员工基本信息
        DataSet empDataSet = orm.queryDataSet(this.getClass().getName() + ".query", "fatvs_employee",
            "id,image,name,office,position,usertype",
            empFilter.toArray());
        // The returned data set is read lazily from these, so they stay open for it. Each DataSet
        // has its own catch, innermost first, so a failure at any step still closes the ones
        // already opened.
        try {
            // 构建技能字段
            maxSkillCnt = FATVSEmployeeRptHelper.getMaxSkillCnt(orm, empDataSet);
            // Two field names per skill: the body fills a pair and bumps i once more, so
            // maxSkillCnt 2 gives skillimg1, skillname1, skillimg2, skillname2; at 0 the array is
            // empty and no skill fields are selected.
            String[] fieldNames = new String[maxSkillCnt * 2];
            for (int i = 0; i < maxSkillCnt * 2; i++) {
                fieldNames[i] = "skillimg" + (i / 2 + 1);
                fieldNames[i + 1] = "skillname" + (i++ / 2 + 1);
            }
            // 查询数字员工工作量数据集
            DataSet empStatisticsDataSet =
                FATVSEmployeeRptHelper.statisticsSkillRuntimeDataSet(orm, empDataSet, runtimeDataFilter);

            try {
                // 构建技能数据集
                DataSet skillDataSet = FATVSEmployeeRptHelper.buildSkillDataSet(orm, maxSkillCnt);
                try {
                    // 工作量数据集、技能数据集、基本信息数据集进行联表查询
                    DataSet joinSkillDataSet =
                        empStatisticsDataSet
                            .leftJoin(skillDataSet).on("id", "empid")
                            .select(new String[] {"id", "image", "name", "office", "position", "usertype", "totalcount",
                                "peoplework", "savemoney"},
                                fieldNames)
                            .finish(); /* 1:头像 2:名称 3:部门 4:岗位 */

                    try {
                        // 域名
                        String webUrl =
                            UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
                        // Captured once and returned from getResultRowMeta, so the mapped rows
                        // keep exactly the joined set's columns and order.
                        RowMeta rowMeta = joinSkillDataSet.getRowMeta();
                        // 转换头像
                        return joinSkillDataSet.map(new MapFunction() {
                            private static final long serialVersionUID = 8679234197644358566L;

                            @Override
                            public Object[] map(Row row) {
                                // Every field is copied by position first, so only the image slot
                                // is changed below.
                                int fieldCount = rowMeta.getFieldCount();
                                Object[] resultObj = new Object[fieldCount];
                                for (int i = 0; i < fieldCount; i++) {
                                    resultObj[i] = row.get(i);
                                }

                                String image = row.getString("image");
                                // Only usertype 0 rows are rewritten: the part from /images onward
                                // is kept and prefixed with the domain URL, e.g. a/b/images/x.png
                                // becomes webUrl + /images/x.png; if /images is absent, max turns
                                // -1 into 0 and the whole stored value is appended.
                                if ("0".equals(row.getString("usertype"))) {
                                    image = webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
                                }
                                // Index 1 is image in the select order above, so this replaces the
                                // copied value with the rewritten one.
                                resultObj[1] = image;
                                return resultObj;
                            }

                            @Override
                            public RowMeta getResultRowMeta() {
                                return rowMeta;
                            }

                        });
                    } catch (RuntimeException e) {
                        if (joinSkillDataSet != null) {
                            joinSkillDataSet.close();
                        }
                        throw e;
                    }
                } catch (RuntimeException e) {
                    if (skillDataSet != null) {
                        skillDataSet.close();
                    }
                    throw e;
                }
            } catch (RuntimeException e) {
                if (empStatisticsDataSet != null) {
                    empStatisticsDataSet.close();
                }
                throw e;
            }
        } catch (RuntimeException e) {
            if (empDataSet != null) {
                empDataSet.close();
            }
            throw e;
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {

        // Assumes the seventh top-level column (index 6) is a column group; the skill groups are
        // added as its children.
        List<AbstractReportColumn> childrenColumnGroupList = ((ReportColumnGroup)columns.get(6)).getChildren();

        // maxSkillCnt comes from the last query on this instance; at 0 no skill groups are added
        // and the columns come back unchanged.
        if (maxSkillCnt > 0) {
            for (int i = 0; i < maxSkillCnt; i++) {
                ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
                reportColumnGroup.setFieldKey("skill" + (i + 1));
                reportColumnGroup.setCaption(
                    new LocaleString(String.format(ResManager.loadKDString("技能%s", "FATVSEmployeeRptPlugin_2", "fi-fatvs-formplugin"), i + 1)));
                reportColumnGroup.setMerge(true);
                childrenColumnGroupList.add(reportColumnGroup);

                List<AbstractReportColumn> childrenColumnList = reportColumnGroup.getChildren();
                // The field keys skillimgN and skillnameN must match the names built in query, or
                // these columns bind to no data; captions get the skill number appended.
                childrenColumnList.add(createReportColumn("skillimg" + (i + 1),
                    ResManager.loadKDString("技能图标", "FATVSEmployeeRptPlugin_1", "fi-fatvs-formplugin") + (i + 1), "left", "picture"));
                childrenColumnList.add(createReportColumn("skillname" + (i + 1),
                    ResManager.loadKDString("技能名称", "FATVSEmployeeRptPlugin_0", "fi-fatvs-formplugin") + (i + 1), "left", "text"));

            }
        }
        return columns;
    }

    private ReportColumn createReportColumn(String columnKey, String columnCaption, String textAlign,
        String fieldType) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        col.setFieldType(fieldType);

        ColumnStyle colStyle = new ColumnStyle();
        colStyle.setTextAlign(textAlign);

        col.setStyle(colStyle);
        // Only picture-type columns are flagged as pictures, so skill icons render as images and
        // skill names as text.
        col.setPicture("picture".equals(fieldType));
        return col;

    }

}
