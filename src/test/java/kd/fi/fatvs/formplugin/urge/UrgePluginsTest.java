/*
 * Tests the urge scheme list and form, the message content dialog, the extension property form and
 * the enum dialog through a Runner built from the urge.json resource. Extra settings can be
 * spliced in after the tenant entry. The helpers open the scheme list past the licence check and
 * read the generated SQL script back from the temp file cache. They also split one INSERT
 * statement into a column-to-value map and assert that several fragments appear in a trace. Most
 * tests go through several steps on one runner, so earlier commands set up the state that later
 * ones check.
 */
package kd.fi.fatvs.formplugin.urge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.list.ListShowParameter;
import standin.Host;
import standin.Runner;
import standin.Store;

/** Urge schemes, their condition grids and content, extension properties and the dialogs, driven through the runner. */
class UrgePluginsTest {

    /**
     * The settings text is inserted right after the "tenant":"demo" entry, so it must start with a
     * comma, as in ",\"portal\":false". An empty string keeps the data unchanged.
     */
    private static Runner runner(String settings) throws IOException {
        String data = new String(UrgePluginsTest.class.getResourceAsStream("/urge/urge.json").readAllBytes(),
                StandardCharsets.UTF_8);
        return new Runner(data.replace("\"tenant\":\"demo\"", "\"tenant\":\"demo\"" + settings));
    }

    /** The scheme list opened behind the licence check. */
    private static String list() {
        // Opens the list of fatvs_urgescheme bills through Host.openBehindCheck, unlike "open ...
        // list" on the runner, which is refused for the licence. It returns the trace from
        // Host.take.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("fatvs_urgescheme");
        Host.openBehindCheck(param);
        return Host.take();
    }

    private static String script(String out) throws IOException {
        // The first "[download] <key>" in the trace gives the temp cache key. The test fails if no
        // download was printed.
        Matcher m = Pattern.compile("\\[download] (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return new String(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(m.group(1))
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String line(String out, String start) {
        // Returns "" when no line starts with the prefix, so callers can call contains on the
        // result without a null check.
        return out.lines().filter(l -> l.startsWith(start)).findFirst().orElse("");
    }

    /** The columns and values of a table's insert statement in the script. */
    private static Map<String, String> row(String sql, String table) {
        // The space before the opening parenthesis keeps "t_fatvs_urgescheme" from matching
        // "t_fatvs_urgescheme_l". Since "." stops at line ends, the greedy value group runs to the
        // last ");" on the same line.
        Matcher m = Pattern.compile("INSERT INTO " + table + " \\((.*?)\\) VALUES \\((.*)\\);").matcher(sql);
        assertTrue(m.find(), sql);
        // Columns and values are paired by position. For "(fid, fnumber) VALUES (501, 'US001')",
        // fid maps to 501 and fnumber to 'US001'.
        String[] columns = m.group(1).split(", ");
        String[] values = m.group(2).split(", ");
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        return row;
    }

    private static void has(String out, String... parts) {
        for (String part : parts) {
            // The failure message is built by a supplier, so it is only assembled when a part is
            // missing.
            assertTrue(out.contains(part), () -> "missing " + part + " in\n" + out);
        }
    }

    @Test
    void schemeListIsRefusedAndShowsGenSqlOnlyStandingAlone() throws IOException {
        // The runner's own list open fails the licence check, while list() gets past it with the
        // gensql button hidden.
        has(runner("").run("open fatvs_urgescheme list"), "[refused] 催办方案: 未获得特性“PRO_FATVS”的许可");
        has(list(), "[visible] bargensql = false", "#2 number=US003");
        // The new runner is not kept. Building it with portal false is enough for the next list()
        // to show bargensql.
        runner(",\"portal\":false");
        has(list(), "[visible] bargensql = true");
    }

    @Test
    void genSqlNeedsASelectionRefusesUserSchemesAndExportsAfterBothConfirms() throws IOException {
        Runner r = runner("");
        list();
        // With nothing selected, gensql stops at the tip and prints nothing else.
        assertEquals("[tip] 请选择要执行的数据。\n", r.run("item toolbarap bargensql"));
        r.run("select billlistap 0,1");
        // US002 is a user scheme, so a selection that includes it is refused by name.
        has(r.run("item toolbarap bargensql"), "[tip] 预置催办方案仅支持催办对象为业务对象，请修改【US002】后生成脚本。");
        r.run("select billlistap 0");
        // US001 needs two confirmations, first about its message channel and then about its
        // non-preset extension property. Only the second yes produces the download.
        has(r.run("op gensql"), "仅支持催办渠道为系统公告，生成脚本时【US001】会自动修改");
        has(r.run("answer yes"), "非预置的扩展属性：【fatvs_paylevel】");
        String sql = script(r.run("answer yes"));
        // The script begins with a comment header and uses CRLF line ends. The scheme is deleted
        // by id 501 before it is inserted again.
        assertTrue(sql.startsWith("/*\r\n****"), sql);
        has(sql, "DELETE FROM t_fatvs_urgescheme WHERE fid = 501;\r\nINSERT INTO t_fatvs_urgescheme (fid, ",
                "'US001'", "'creator.id'", "'{\"filterRow\":[{\"fieldName\":\"fatvs_paylevel\"", "INSERT INTO t_fatvs_urgescheme_l",
                "'501_zh_CN', 501, 'zh_CN'", "'逾期应付催办'", "INSERT INTO t_fatvs_urge_bizobjext (fid, ", "'fatvs_paylevel'");
        Map<String, String> row = row(sql, "t_fatvs_urgescheme");
        // In the exported row the channel is 0 and the public account is empty, matching the
        // change the first confirmation announced, and preset is '1'.
        assertEquals(List.of("0", "''", "'1'"), List.of(row.get("fmsgchannelid"), row.get("fpublicaccount"), row.get("fpreset")));
    }

    @Test
    void genSqlOfASchemeWithoutChannelOrOwnPropsExportsAtOnce() throws IOException {
        Runner r = runner("");
        list();
        // US003 has no channel and no own properties, so gensql downloads at once with no
        // bizobjext insert.
        r.run("select billlistap 2");
        String sql = script(r.run("op gensql"));
        has(sql, "'US003'", "'0 0/5 * * * ?'");
        assertFalse(sql.contains("t_fatvs_urge_bizobjext"), sql);
    }

    @Test
    void editFormLocksNumberAndPresetPartsAndFillsTheCombos() throws IOException {
        Runner r = runner("");
        // Scheme 503 has its number, object and condition panels locked, requires a cron value and
        // hides the public account.
        has(r.run("open fatvs_urgescheme pk=503"), "[enable] number = false",
                "[enable] urgeentityobj, conditionpanel, executepanel = false", "[must input] cronvalue = true",
                "creator.id:创建人", "org.id:结算组织", "billno:单据编号", "[visible] publicaccount = false");
        r.run("close");
        String out = r.run("open fatvs_urgescheme pk=501");
        // Scheme 501 has these parts enabled and shows the public account. Its object-value combo
        // offers no entry-entity fields.
        has(out, "[enable] urgeentityobj, conditionpanel, executepanel = true", "[must input] urgeobjvalue = true",
                "[combo publicaccount] [XT-1:财务助手, XT-2:催办号]", "[visible] publicaccount = true");
        assertFalse(line(out, "[combo urgeobjvalue]").contains("entryentity"), out);
        // Channel 202 hides the public account and clears its value.
        has(r.run("set msgchannel 202"), "[visible] publicaccount = false", "[value] publicaccount = null");
    }

    @Test
    void mandatoryFieldsCronAndAllDaysFollowTheRules() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme");
        // Each of these settings switches which fields are mandatory. Repeat model 1 makes day
        // mandatory and cron optional.
        has(r.run("set timerepeatmodel 1"), "[must input] day = true", "[must input] cronvalue = false");
        has(r.run("set conditiontype 2"), "[must input] plugincontent = true");
        has(r.run("set urgeusertype 1"), "[must input] urgeuservalue = true", "[must input] urgeobjvalue = false");
        // The first cron expression fires by seconds, and the second has hour 25, outside 0 to 23.
        // Both are rejected and the field cleared, while a five-minute cycle is accepted.
        has(r.run("set cronvalue 0/30 * * * * ?"), "只支持分钟级别的周期", "[value] cronvalue = null");
        has(r.run("set cronvalue 0 0 25 * * ?"), "[tip] \"cron表达式\"设置错误，请修改。", "[value] cronvalue = null");
        assertFalse(r.run("set cronvalue 0 0/5 * * * ?").contains("[tip]"));
        // Adding 32 to ",5," leaves only ",32,". Adding 7 to ",32," leaves only ",7,". So 32 never
        // stays together with another day.
        r.run("set day ,5,");
        assertTrue(r.run("set day ,5,32,").endsWith("[value] day = ,32,\n"));
        assertTrue(r.run("set day ,32,7,").endsWith("[value] day = ,7,\n"));
    }

    @Test
    void f7sOfferEnteredEmployeesAndEnabledChannels() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme");
        String out = r.run("f7 fatvsemployee");
        // The employee F7 offers one entered employee, and the channel F7 offers two enabled
        // channels without 短信.
        has(out, "1 rows", "name=小金");
        r.run("close");
        out = r.run("f7 msgchannel");
        has(out, "2 rows", "name=云之家", "name=邮件");
        assertFalse(out.contains("短信"), out);
    }

    @Test
    void helpOpensItsTwoParagraphsAndContentNeedsAnObject() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme");
        has(r.run("click explainlap"), "[open] fatvs_urge_helpdetail", "<p>1.选择业务对象后，需要设置数据取值范围</p>\n<p> </p>\n<p>2.同时设置");
        r.run("close");
        // The content dialog needs the scheme's business object to be chosen first.
        has(r.run("click messagecontent"), "[tip] 请先选择催办业务对象。");
    }

    @Test
    void contentDialogRowsComeFromTheTagAndItsReturnBecomesTheContent() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme pk=501");
        // The dialog gets the saved tag JSON, the merge flag 0 and the object, and fills its rows
        // and field combos from them, including entry and extension fields.
        has(r.run("click messagecontent"), "params={contentjson_tag=[{", "whethermerge=0, urgeobj=ap_payablebill}",
                "[value] urgeobj[0] = billno", "entryentity.e_amount:明细.金额", "fatvs_paylevel:付款等级");
        has(r.run("print"), "#0 id=0 | pretext=您有 | function=count | urgeobj=billno | posttext=张应付单到期");
        r.run("set posttext[0] 张应付单即将到期");
        // Saving joins each row as pretext{function(urgeobj)}posttext. 您有, count, billno and the
        // edited post text give 您有{count(billno)}张应付单即将到期.
        has(r.run("click btnsave"), "[close] fatvs_urgecontent", "[value] messagecontent = 您有{count(billno)}张应付单即将到期");
        // Turning whethermerge on clears both the tag and the content.
        has(r.run("set whethermerge 1"), "[value] contentjson_tag =  ", "[value] messagecontent =  ");
        // an object without metadata offers no field
        has(r.run("open fatvs_urgecontent urgeobj=ap_nosuch"), "[combo urgeobj] []");
    }

    @Test
    void contentDialogValidatesRowsWithRowNumbers() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme pk=501");
        r.run("click messagecontent");
        r.run("op newentry");
        // The grid row index is 0-based but the tips count from 1, so row index 1 is reported as
        // 第2行.
        has(r.run("set function[1] sum"), "function[1] = sum");
        // With whethermerge 0, the function and the property must be set together, and sum needs a
        // numeric property.
        has(r.run("click btnsave"), "[tip] 第2行，合并发送时，函数和催办业务对象属性必须同时为空或同时不为空。");
        r.run("set urgeobj[1] payeename");
        has(r.run("click btnsave"), "[tip] 第2行，合并发送时，且函数为sum时，催办业务对象属性必须为数值型。");
        r.run("close");
        // With whethermerge 1, an empty grid is refused. sum then needs a numeric entry field:
        // amount fails as a header field, and material fails as not numeric.
        r.run("set whethermerge 1");
        r.run("click messagecontent");
        has(r.run("click btnsave"), "[tip] 发送内容配置不能为空。");
        r.run("op newentry");
        r.run("set function[0] sum");
        r.run("set urgeobj[0] amount");
        has(r.run("click btnsave"), "[tip] 第1行，分别发送时，且使用函数时，催办业务对象属性必须为分录字段。");
        r.run("set urgeobj[0] entryentity.material");
        has(r.run("click btnsave"), "[tip] 第1行，分别发送时，且函数为sum时，催办业务对象属性必须为数值型。");
        r.run("set urgeobj[0] entryentity.e_amount");
        // The last row has no pre or post text, so the content is just
        // {sum(entryentity.e_amount)}.
        has(r.run("click btnsave"), "[value] messagecontent = {sum(entryentity.e_amount)}");
    }

    @Test
    void changingTheObjectAsksThenRestoresOrClears() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme pk=501");
        // Changing the object asks first. No keeps the object and content, and yes clears the
        // conditions, the object value and the content and reloads the combos.
        has(r.run("set urgeentityobj 102"), "[confirm] 修改催办业务对象，将清空基础条件");
        r.run("answer no");
        has(r.run("print"), "urgeentityobj=应付单", "messagecontent=您有{count(billno)}张应付单到期");
        r.run("set urgeentityobj 102");
        has(r.run("answer yes"), "[value] urgeobjvalue = null", "[value] messagecontent = null",
                "[value] baseconjson_tag = \n", "[value] extconjson_tag = \n", "[combo urgeobjvalue] [id:", "bos_user columns");
    }

    @Test
    void conditionGridsSaveBothConditionsAndTheSaveNeedsTheMandatoryFieldsAndABaseRow() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme");
        r.run("set number US009");
        // Choosing object 101 loads its extension properties as the columns of the extension
        // filter.
        has(r.run("set urgeentityobj 101"), "[filter extfilterap] ap_payablebill columns [fatvs_paylevel:付款等级, fatvs_riskscore:风险分]");
        r.run("filter extfilterap [{\"fieldName\":\"fatvs_riskscore\",\"compareType\":\">\",\"value\":\"60\"}]");
        // Only an extension condition is set, so the save asks for a base condition before any
        // mandatory-field tip.
        has(r.run("item tbmain bar_save"), "[tip] 请设置方案执行的基础条件。");
        r.run("filter basefilterap [{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":\"1000\"}]");
        has(r.run("item tbmain bar_save"), "[tip] 请填写“名称”。\n[tip] 请填写“小时”。\n[tip] 请填写“分钟”。\n[tip] 请填写“催办对象”。");
        for (String line : new String[] {"set name 新方案", "set hour 9", "set minute 30", "set urgeobjvalue creator.id"}) {
            r.run(line);
        }
        // The saved scheme reopens as pk 504 with both conditions kept.
        has(r.run("item tbmain bar_save"), "[saved] fatvs_urgescheme");
        r.run("close");
        has(r.run("open fatvs_urgescheme pk=504"), "[filter basefilterap] condition [amount > 1000]",
                "[filter extfilterap] condition [fatvs_riskscore > 60]");
    }

    @Test
    void saveChecksUrlsAndClearsADeletedObjectAndChannel() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urgescheme pk=501");
        // A PC path with billFormId but no type or formId is refused, and a mobile path needs
        // /form/.
        r.run("set pchandleurl http://h/ap?billFormId=ap");
        has(r.run("op save"), "[tip] 合并发送消息pc端处理路径应包含billFormId和（type或formId）。");
        r.run("set pchandleurl http://h/ap?billFormId=ap&type=list");
        r.run("set mobilehandleurl http://m/ap");
        has(r.run("op save"), "[tip] 移动端处理路径应包含/form/。");
        r.run("set mobilehandleurl http://m/form/ap");
        // Once channel 201 is deleted from the store, save reports it, clears the field and does
        // not save. Deleting object 101 then clears that field too.
        Store.get().delete("msg_channel", 201);
        String out = r.run("op save");
        has(out, "[tip] 催办渠道已被删除。", "[value] msgchannel = null");
        assertFalse(out.contains("[saved]"), out);
        Store.get().delete("bos_entityobject", 101);
        has(r.run("op save"), "[tip] 催办业务对象已被删除。", "[value] urgeentityobj = null");
    }

    @Test
    void extPropFormEnumLockNumberAndPluginCheck() throws IOException {
        // The isv setting "abc" shows up as the prefix of a new property's number.
        Runner r = runner(",\"isv\":\"abc\"");
        // Property 401 is used by scheme US001, so it has sourceobj locked and the tip names that
        // one scheme.
        has(r.run("open fatvs_urge_bizobjext pk=401"), "[value] combofield = 紧急,普通", "[must input] combofield = true",
                "[enable] sourceobj = false", "[tip] 该扩展属性已1个被催办方案引用，部分字段不允许修改。方案编码【US001】");
        // The enum dialog opens with the property's items. Changing row 1's value to C rewrites
        // attribjson_tag in row order.
        has(r.run("click combofield"), "[open] fatvs_enumsetting", "[value] enumname[1] = 普通");
        r.run("set enumvalue[1] C");
        has(r.run("click btnok"), "[value] attribjson_tag = {\"items\":[{\"Value\":\"A\",\"Caption\":\"紧急\"},{\"Value\":\"C\"");
        r.run("close");
        r.run("open fatvs_urge_bizobjext");
        // The number "Pay Level" becomes abc_fatvs_paylevel: the isv prefix plus the lower-cased
        // name without its space, joined by fatvs.
        has(r.run("set number Pay Level"), "[value] number = abc_fatvs_paylevel");
        has(r.run("set attribtype 1"), "[visible] combofield = false");
        // The check asks for the business app first, then the plugin. The first class runs and the
        // second one fails.
        has(r.run("item tbmain buttoncheck"), "[tip] 业务应用不能为空。");
        r.run("set bizapp 301");
        has(r.run("item tbmain buttoncheck"), "[tip] 插件不能为空。");
        r.run("set plugin kd.fi.fatvs.formplugin.urge.UrgeSchemeHelpFormPlugin");
        has(r.run("item tbmain buttoncheck"), "[success] 插件运行成功。");
        r.run("set plugin kd.fi.fatvs.formplugin.urge.UrgeBaseListPlugin2");
        has(r.run("item tbmain buttoncheck"), "[tip] 插件运行失败，请检查。");
    }

    @Test
    void enumDialogChecksIncompleteAndDuplicateRowsAndReturnsItems() throws IOException {
        Runner r = runner("");
        r.run("open fatvs_urge_bizobjext");
        r.run("set attribtype 2");
        // Attribute type 2 allows the enum dialog, which opens with an empty value.
        has(r.run("click combofield"), "[open] fatvs_enumsetting (枚举设置) status=ADDNEW Modal params={value=}");
        has(r.run("click btnok"), "[tip] 枚举设置不能为空。");
        r.run("click btnadd");
        r.run("click btnadd");
        r.run("set enumname[0] 高");
        // Row 1 has a name but no value, so it is reported. Repeating the name 高 is refused next.
        has(r.run("click btnok"), "[tip] 第1行枚举设置有问题。");
        r.run("set enumvalue[0] H");
        r.run("set enumname[1] 高");
        r.run("set enumvalue[1] L");
        has(r.run("click btnok"), "[tip] 枚举名、枚举值均不能重复。");
        r.run("set enumname[1] 低");
        // A third, blank row is added before ok, and the result still holds only the two filled
        // items, in row order.
        r.run("click btnadd");
        has(r.run("click btnok"), "[close] fatvs_enumsetting", "[value] combofield = 高,低",
                "[value] attribjson_tag = {\"items\":[{\"Value\":\"H\",\"Caption\":\"高\"},{\"Value\":\"L\",\"Caption\":\"低\"}]}");
    }
}
