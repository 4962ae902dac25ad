/*
 * List of offices with computed columns. initialize registers this plugin as the list's
 * data-provider listener. createListDataProvider then aggregates skill counts and runtime savings
 * for every office once and wraps the default provider. Each page it fetches gains three string
 * columns, filled by matching rows on office id. preOpenForm checks the feature license before the
 * list can open.
 */
package kd.fi.fatvs.formplugin.office;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.FatvsLicenseUtil;

public class OfficeListPlugin extends AbstractListPlugin
        implements CreateListDataProviderListener {

    private static final String ALGOKEY_PREFIX = OfficeListPlugin.class.getName();

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验功能点，否则无法打开列表
        FatvsLicenseUtil.checkFeatureLicense("PRO_FATVS", e);
    }

    private DynamicObjectCollection calOfficeData() {
        // Only runtime rows that have a non-zero employee count toward the savings totals.
        QFilter filterEm = new QFilter("employee", "!=", 0);
        // The data sets are closed by try-with-resources, so the result is copied into a plain
        // collection before that happens.
        try (DataSet officeData = QueryServiceHelper.queryDataSet(
                ALGOKEY_PREFIX + ".calOfficeData()_0",
                "fatvs_office", "id", null, null);
                DataSet allSkillData = QueryServiceHelper.queryDataSet(
                        ALGOKEY_PREFIX + ".calOfficeData()_1",
                        "fatvs_skill", "id skillid,office,unlockstatus", null,
                        null);
                DataSet offSkiData = officeData
                        .leftJoin(allSkillData)
                        .on("id", "office")
                        .select(new String[] {"id"}, new String[] {"skillid", "unlockstatus"})
                        .finish()
                        .addField("case when skillid is null "
                                + "or unlockstatus = false then 0 else 1 end",
                                "unlockskillcount")
                        .addField("case when skillid is null then 0 else 1 end",
                                "totalskillcount")
                        .groupBy(new String[] {"id"}).sum("unlockskillcount")
                        .sum("totalskillcount").finish();
                DataSet skillRunData = QueryServiceHelper.queryDataSet(
                        ALGOKEY_PREFIX + ".calOfficeData()_2",
                        "fatvs_skill_runtimedata",
                        "office, savemoney, peoplework",
                        new QFilter[] {filterEm}, null);
                DataSet runDataGroup = skillRunData.groupBy(new String[] {"office"})
                        .sum("savemoney")
                        .sum("peoplework").finish();
                DataSet resultSet = offSkiData.leftJoin(runDataGroup).on("id", "office")
                        .select(new String[] {"id", "unlockskillcount", "totalskillcount"},
                                new String[] {"savemoney", "peoplework"})
                        .finish();) {
            return ORM.create().toPlainDynamicObjectCollection(resultSet);
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The aggregates are computed once, when the provider is created, and reused for every
        // page that is requested later.
        DynamicObjectCollection rows = calOfficeData();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection data = super.getData(start, limit);
                // The properties are added to the page's object type so that the set calls below
                // accept these column names.
                data.getDynamicObjectType().addProperty(
                        new DynamicSimpleProperty("skillcount", String.class, null));
                data.getDynamicObjectType().addProperty(
                        new DynamicSimpleProperty("saveefficiency", String.class, null));
                data.getDynamicObjectType().addProperty(
                        new DynamicSimpleProperty("saveamount", String.class, null));

                // Each row on the page scans every aggregated row, so the cost is the page size
                // times the number of offices. A page row with no matching id keeps its new
                // columns unset.
                for (DynamicObject officeDynObj : data) {
                    long officeId = officeDynObj.getLong("id");
                    for (DynamicObject row : rows) {
                        if (row.getLong("id") == officeId) {
                            // Missing sums count as 0, so the column shows at least "0/0".
                            int unlockSkillCount = row.getBigDecimal("unlockskillcount") == null
                                    ? BigDecimal.ZERO.intValue()
                                    : row.getBigDecimal("unlockskillcount").intValue();
                            int totalSkillCount = row.getBigDecimal("totalskillcount") == null
                                    ? BigDecimal.ZERO.intValue()
                                    : row.getBigDecimal("totalskillcount").intValue();
                            officeDynObj.set("skillcount", StringUtils.join(
                                    new Serializable[] {unlockSkillCount, "/", totalSkillCount}));
                            // The value is divided by AmountHelper.VALUE_WAN to 2 decimals,
                            // rounding half up, and trailing zeros are stripped, so a quotient of
                            // 1.50 shows as 1.5.
                            BigDecimal peopleWork = row.getBigDecimal("peoplework") == null
                                    ? BigDecimal.ZERO
                                    : row.getBigDecimal("peoplework")
                                            .divide(AmountHelper.VALUE_WAN, 2, RoundingMode.HALF_UP)
                                            .stripTrailingZeros();
                            // toPlainString avoids the exponent form that stripTrailingZeros can
                            // produce; for example, 10.00 strips to 1E+1 but prints as "10".
                            officeDynObj.set("saveefficiency", peopleWork.toPlainString());
                            BigDecimal saveMoney = row.getBigDecimal("savemoney") == null
                                    ? BigDecimal.ZERO
                                    : row.getBigDecimal("savemoney")
                                            .divide(AmountHelper.VALUE_WAN, 2, RoundingMode.HALF_UP)
                                            .stripTrailingZeros();
                            // Saved money uses the same scaling and formatting as people work
                            // above.
                            officeDynObj.set("saveamount", saveMoney.toPlainString());
                        }
                    }
                }

                return data;
            }
        });
    }
}
