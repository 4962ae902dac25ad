/*
 * Fills in missing current-language text from multi-language values, in this order: the current
 * language's text, then the GLang entry, then the first non-blank entry. parse turns input into a
 * language map and treats anything not starting with a brace as plain text under GLang.
 * defaultText supplies the fallback choice shared by the public methods.
 */
package kd.fi.fatvs.business.urge.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 多语言文本：当前语言为空时取默认语言（GLang）或其他语言的文本。
 * 多语言 JSON 形如 {"zh_CN":"…","GLang":"…"}。
 */
public final class FATVSMultiLangHelper {

    /**
     * Key under which plain, non-JSON text is stored, and the first choice of defaultText.
     */
    private static final String DEFAULT_LANG = "GLang";

    private FATVSMultiLangHelper() {
    }

    /** 当前语言为空时，用默认语言或任一非空语言的文本补上。 */
    public static OrmLocaleValue setLocaleValueDefault(OrmLocaleValue value) {
        // A null input yields a new empty value; if no language has non-blank text it is returned
        // still empty.
        OrmLocaleValue result = value == null ? new OrmLocaleValue() : value;
        if (StringUtils.isBlank(result.getLocaleValue())) {
            String text = defaultText(result);
            if (text != null) {
                result.setLocaleValue(text);
            }
        }
        return result;
    }

    /** 把多语言 JSON 的各语言文本合并到当前值，再补上当前语言。 */
    public static OrmLocaleValue setLocaleValueByMultiLangJson(String multiLangJson, OrmLocaleValue current) {
        OrmLocaleValue result = current == null ? new OrmLocaleValue() : current;
        if (StringUtils.isNotBlank(multiLangJson)) {
            // Entries from the JSON overwrite those already in current for the same language;
            // non-string values are stored as their String.valueOf text.
            parse(multiLangJson).forEach((lang, text) -> result.put(lang, text == null ? null : String.valueOf(text)));
        }
        return setLocaleValueDefault(result);
    }

    /** 多语言 JSON 中当前语言的文本，否则默认语言的文本；为空时返回空串。 */
    public static String getStringByMultiLangJsonOrDefault(String multiLangJson) {
        if (StringUtils.isBlank(multiLangJson)) {
            return "";
        }
        Map<String, Object> texts = parse(multiLangJson);
        // Example: with {"zh_CN":"","GLang":"Pay"} and zh_CN as the current language, the blank
        // text falls back to "Pay".
        Object text = texts.get(LocaleString.lang());
        if (StringUtils.isBlank(text)) {
            LocaleString values = new LocaleString();
            texts.forEach((lang, value) -> values.put(lang, value == null ? null : String.valueOf(value)));
            text = defaultText(values);
        }
        return text == null ? "" : String.valueOf(text);
    }

    private static Map<String, Object> parse(String multiLangJson) {
        // Input beginning with '{' goes to the JSON parser and must be a JSON object; other input
        // is wrapped, so "Pay" becomes {"GLang":"Pay"}.
        Object parsed = multiLangJson.trim().startsWith("{") ? JSON.parse(multiLangJson) : null;
        if (parsed instanceof JSONObject) {
            return (JSONObject) parsed;
        }
        JSONObject plain = new JSONObject();
        plain.put(DEFAULT_LANG, multiLangJson);
        return plain;
    }

    private static String defaultText(LocaleString values) {
        if (StringUtils.isNotBlank(values.get(DEFAULT_LANG))) {
            return values.get(DEFAULT_LANG);
        }
        // Among the other languages, the choice follows the map's iteration order.
        return values.values().stream().filter(StringUtils::isNotBlank).findFirst().orElse(null);
    }
}
