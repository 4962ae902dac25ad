// Stand-in for the platform's kd.bos.sec.user.utils.UserOperationUtils: the pinyin of a name with pinyin4j; other characters pass through (see README).
package kd.bos.sec.user.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class UserOperationUtils {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private UserOperationUtils() {
    }

    /** "张三" gives "zhangsan". */
    public static String getFullSpellByName(String name) {
        return spell(name, false);
    }

    /** "张三" gives "zs". */
    public static String getFirstSpellByName(String name) {
        return spell(name, true);
    }

    private static String spell(String name, boolean first) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] py;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (py == null || py.length == 0) {
                sb.append(c);
            } else {
                sb.append(first ? py[0].substring(0, 1) : py[0]);
            }
        }
        return sb.toString();
    }
}
