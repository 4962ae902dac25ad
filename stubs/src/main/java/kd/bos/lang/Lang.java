// Stand-in for the platform's kd.bos.lang.Lang: the languages; the current one is the data file's settings "lang" (default zh_CN) (see README).
package kd.bos.lang;

import standin.Store;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        String lang = Store.get().settings.getString("lang");
        return lang == null || lang.isEmpty() ? zh_CN : Lang.valueOf(lang);
    }
}
