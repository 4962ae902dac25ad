/*
 * Checks urge schemes before export and turns selected schemes and extension properties into a
 * downloadable SQL script. loadSchemes loads schemes by id in number order. getConditionFields
 * reads a scheme's extension condition JSON to find the fields it filters on, for both the
 * non-preset check and getSchemeNum4UsedExtProp. exportInsertSQL marks each record preset and
 * clears its message channel, then has appendInsertSql write delete-then-insert statements, with
 * literal rendering each value. The script is stored in the temp file cache and downloaded through
 * the view.
 */
package kd.fi.fatvs.business.urge.helper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fatvs.common.enums.UrgeUserEnum;

/**
 * 催办方案的数据处理与预置脚本生成。
 * 脚本按实体写表：主表 t_实体编码（fid 与各字段 f字段名，基础资料为 f字段名id），多语言字段写 t_实体编码_l，
 * 多选基础资料写 t_实体编码_字段名（fid, fbasedataid）；每条数据先删后插，可重复执行。
 */
public final class UrgeSchemeDataHelper {

    /** 催办方案实体。 */
    public static final String ENTITY_SCHEME = "fatvs_urgescheme";

    /**
     * Fields loaded when searching schemes by business object; the search itself reads only number
     * and extconjson_tag.
     */
    private static final String SCHEME_FIELDS = "number,urgeusertype,msgchannel,urgeentityobj,extconjson_tag";

    /**
     * Every generated statement ends with a CRLF line break.
     */
    private static final String CRLF = "\r\n";

    private UrgeSchemeDataHelper() {
    }

    /** 生成脚本前的检查：notObj 为催办对象不是业务对象的方案，hasMsgChannel 为设置了催办渠道（非系统公告）的方案，两键总有值。 */
    public static Map<String, List<String>> getSchemeCheckBeforeGenSql(Object[] ids) {
        List<String> notObj = new ArrayList<>();
        List<String> hasMsgChannel = new ArrayList<>();
        for (DynamicObject scheme : loadSchemes(ids)) {
            // A scheme with an unrecognized urge user type also lands in notObj, since only OBJECT
            // passes this test.
            if (UrgeUserEnum.OBJECT != UrgeUserEnum.getUrgeUserByValue(scheme.getString("urgeusertype"))) {
                notObj.add(scheme.getString("number"));
            }
            // Any non-null message channel counts.
            if (scheme.getDynamicObject("msgchannel") != null) {
                hasMsgChannel.add(scheme.getString("number"));
            }
        }
        Map<String, List<String>> result = new HashMap<>(2);
        result.put("notObj", notObj);
        result.put("hasMsgChannel", hasMsgChannel);
        return result;
    }

    /** 方案扩展属性条件用到的非预置扩展属性：方案编码 -> 业务对象编码 -> 扩展属性编码；无则为空 map。 */
    public static Map<String, Map<String, Set<String>>> getSchemeUseNonPresetExtProp(Object[] ids) {
        Map<String, Map<String, Set<String>>> result = new LinkedHashMap<>();
        for (DynamicObject scheme : loadSchemes(ids)) {
            Set<String> used = getConditionFields(scheme.getString("extconjson_tag"));
            String entityNumber = scheme.getString("urgeentityobj.number");
            // Schemes without extension conditions or without a business object add no entry.
            if (used.isEmpty() || entityNumber == null) {
                continue;
            }
            // Condition field names that are not extension property numbers of this object find no
            // row, so only non-preset extension properties remain.
            QFilter filter = new QFilter("sourceobj.number", "=", entityNumber).and("number", "in", used)
                    .and("preset", "=", Boolean.FALSE);
            // TreeSet keeps the reported numbers sorted.
            Set<String> numbers = new TreeSet<>();
            for (DynamicObject prop : BusinessDataServiceHelper.load(UrgeBizObjExtPropHelper.ENTITY_EXTPROP, "number", filter.toArray())) {
                numbers.add(prop.getString("number"));
            }
            if (!numbers.isEmpty()) {
                // Each scheme maps to its one business object, and schemes appear in number order
                // because loadSchemes sorts by number.
                result.computeIfAbsent(scheme.getString("number"), k -> new LinkedHashMap<>()).put(entityNumber, numbers);
            }
        }
        return result;
    }

    /**
     * 生成方案（催办渠道改为系统公告，并作为预置数据）及所列扩展属性（可为 null）的 insert 脚本，接在脚本头之后，
     * 作为 .sql 文件交给用户下载。
     */
    public static void exportInsertSQL(Object[] ids, StringBuilder sqlHead, IFormView view, String[] extPropNumbers) {
        // The header is copied, so the caller's builder is not appended to.
        StringBuilder sql = new StringBuilder(sqlHead);
        for (DynamicObject scheme : loadSchemes(ids)) {
            // These changes exist only on the loaded objects used for the script; nothing here
            // saves them back.
            scheme.set("msgchannel", null);
            scheme.set("publicaccount", "");
            scheme.set("preset", Boolean.TRUE);
            appendInsertSql(sql, scheme);
        }
        // Extension properties are selected by number alone, across all business objects.
        if (extPropNumbers != null && extPropNumbers.length > 0) {
            QFilter filter = new QFilter("number", "in", Arrays.asList(extPropNumbers));
            for (DynamicObject prop : BusinessDataServiceHelper.load(UrgeBizObjExtPropHelper.ENTITY_EXTPROP, "*", filter.toArray(), "number")) {
                prop.set("preset", Boolean.TRUE);
                appendInsertSql(sql, prop);
            }
        }
        // The yyyyMMddHHmmss timestamp gives names with one-second resolution.
        String fileName = "urgescheme_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".sql";
        // The script is stored as UTF-8 bytes in the temp file cache, and the returned URL drives
        // the download.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(sql.toString().getBytes(StandardCharsets.UTF_8)), 5000);
        view.download(url);
    }

    /** 引用该业务对象扩展属性的方案编码。 */
    public static Set<String> getSchemeNum4UsedExtProp(String entityNumber, String extPropNumber) {
        Set<String> numbers = new LinkedHashSet<>();
        // A blank argument returns an empty set without querying.
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(extPropNumber)) {
            return numbers;
        }
        QFilter filter = new QFilter("urgeentityobj.number", "=", entityNumber);
        for (DynamicObject scheme : BusinessDataServiceHelper.load(ENTITY_SCHEME, SCHEME_FIELDS, filter.toArray(), "number")) {
            if (getConditionFields(scheme.getString("extconjson_tag")).contains(extPropNumber)) {
                numbers.add(scheme.getString("number"));
            }
        }
        return numbers;
    }

    /** 多选下拉值 ",a,b," 的值集合；值为空时返回 null。 */
    public static HashSet<String> getMulComboValueSet(String mulComboValue) {
        // Null gives null, while an empty string gives an empty set.
        if (mulComboValue == null) {
            return null;
        }
        HashSet<String> values = new HashSet<>();
        // Example: ",a, b ,," yields {a, b}; values are trimmed, and blank pieces from leading,
        // trailing or doubled commas are skipped.
        for (String value : mulComboValue.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static DynamicObject[] loadSchemes(Object[] ids) {
        // Null or empty ids return no schemes, so callers loop zero times.
        if (ids == null || ids.length == 0) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", "in", Arrays.asList(ids));
        // Every field is loaded because appendInsertSql writes every property of the object.
        return BusinessDataServiceHelper.load(ENTITY_SCHEME, "*", filter.toArray(), "number");
    }

    /** 过滤条件 JSON 中用到的字段名。 */
    private static Set<String> getConditionFields(String conditionJson) {
        Set<String> fields = new HashSet<>();
        if (StringUtils.isBlank(conditionJson)) {
            return fields;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        // Each filter row contributes its fieldName; a row without one adds the string "null".
        for (Map<String, Object> row : condition.getFilterRow()) {
            fields.add(String.valueOf(row.get("fieldName")));
        }
        return fields;
    }

    /** 一条数据的删除、插入语句。 */
    private static void appendInsertSql(StringBuilder sql, DynamicObject data) {
        String table = "t_" + data.getDynamicObjectType().getName();
        Object id = data.getPkValue();
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        columns.add("fid");
        // The primary key is written without quotes, both here and in every WHERE and fid value
        // below.
        values.add(String.valueOf(id));
        Map<String, Map<String, String>> localeTexts = new LinkedHashMap<>();
        StringBuilder subSql = new StringBuilder();
        for (DynamicProperty prop : data.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            Object value = data.get(name);
            switch (prop.getKind()) {
                // Entry properties are skipped, so their rows get no statements.
                case "entry":
                    break;
                // Each language of a multi-language field adds a column to that language's row in
                // the _l table; a name with zh_CN and GLang texts yields two _l rows, each with
                // fname.
                case "mtext":
                    ((LocaleString) value).forEach((lang, text) ->
                            localeTexts.computeIfAbsent(lang, k -> new LinkedHashMap<>()).put("f" + name, literal(text)));
                    break;
                case "basedata":
                    columns.add("f" + name + "id");
                    // A missing base data reference is written as 0.
                    values.add(value == null ? "0" : String.valueOf(((DynamicObject) value).getPkValue()));
                    break;
                case "mulbasedata":
                    String subTable = table + "_" + name;
                    // Each multi-select base data field clears and refills its own table by fid.
                    subSql.append("DELETE FROM ").append(subTable).append(" WHERE fid = ").append(id).append(';').append(CRLF);
                    for (DynamicObject item : data.getDynamicObjectCollection(name)) {
                        // Items with no referenced base data are left out.
                        if (item.get("fbasedataid") == null) {
                            continue;
                        }
                        subSql.append("INSERT INTO ").append(subTable).append(" (fid, fbasedataid) VALUES (").append(id).append(", ")
                                .append(((DynamicObject) item.get("fbasedataid")).getPkValue()).append(");").append(CRLF);
                    }
                    break;
                default:
                    // The id property is already written as fid.
                    if (!"id".equals(name)) {
                        columns.add("f" + name);
                        values.add(literal(value));
                    }
            }
        }
        // Statement order per record: the main row first, then the language rows, then the
        // sub-table statements gathered in subSql.
        sql.append("DELETE FROM ").append(table).append(" WHERE fid = ").append(id).append(';').append(CRLF);
        sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns)).append(") VALUES (")
                .append(String.join(", ", values)).append(");").append(CRLF);
        if (!localeTexts.isEmpty()) {
            sql.append("DELETE FROM ").append(table).append("_l WHERE fid = ").append(id).append(';').append(CRLF);
            // Each language row's fpkid is the quoted text id_lang; for id 100 and zh_CN it is
            // '100_zh_CN'.
            localeTexts.forEach((lang, texts) -> sql.append("INSERT INTO ").append(table).append("_l (fpkid, fid, flocaleid, ")
                    .append(String.join(", ", texts.keySet())).append(") VALUES (").append(literal(id + "_" + lang)).append(", ")
                    .append(id).append(", ").append(literal(lang)).append(", ").append(String.join(", ", texts.values()))
                    .append(");").append(CRLF));
        }
        sql.append(subSql);
    }

    private static String literal(Object value) {
        // Null becomes NULL, booleans '1' or '0', numbers stay unquoted (BigDecimal in plain
        // notation), and dates become 'yyyy-MM-dd HH:mm:ss'. Any other text is quoted with single
        // quotes doubled, so O'Neil becomes 'O''Neil'.
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof Number) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
