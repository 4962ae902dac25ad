// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a text per language; its value is the
// one of the current language (the data file's settings "lang", zh_CN by default) (see README).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import standin.Store;

public class LocaleString extends LinkedHashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static String lang() {
        String lang = Store.get() == null ? null : Store.get().settings.getString("lang");
        return lang == null ? "zh_CN" : lang;
    }

    public String getLocaleValue() {
        return get(lang());
    }

    public void setLocaleValue(String value) {
        put(lang(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue() == null ? "" : getLocaleValue();
    }
}
