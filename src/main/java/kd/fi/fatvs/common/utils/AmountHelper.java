/*
 * Turns counts, person-days and money amounts into display text. A value large enough is scaled to
 * units of ten thousand or a hundred million and rounded to two decimals, then joined with a
 * caller-chosen separator, a localized scale word and a localized unit. The three public methods
 * differ only in the unit they pass to one shared formatter.
 */
package kd.fi.fatvs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额、数量的显示格式：数值与单位，万、亿级别换算。
 */
public final class AmountHelper {

    /**
     * Public threshold and divisor for the ten-thousand level; the hundred-million one beside it
     * is private.
     */
    public static final BigDecimal VALUE_WAN = new BigDecimal(10000);

    private static final BigDecimal VALUE_YI = new BigDecimal(100000000);

    /** 千分位，至多两位小数 */
    public static final DecimalFormat DECIMAL_FORMAT1 = new DecimalFormat("#,##0.##");

    private AmountHelper() {
    }

    /** 处理条数，如 "1.2 万条"；null 返回空串。 */
    public static String getStrTotal(BigDecimal value, String separator) {
        return format(value, separator, ResManager.loadKDString("条", "AmountHelper_0", "fi-fatvs-common"));
    }

    /** 节省人天，如 "3.5 人天"；null 返回空串。 */
    public static String getStrPeopleWork(BigDecimal value, String separator) {
        return format(value, separator, ResManager.loadKDString("人天", "AmountHelper_1", "fi-fatvs-common"));
    }

    /** 节省金额，如 "12.3 万元"；null 返回空串。 */
    public static String getStrSaveMoney(BigDecimal value, String separator) {
        return format(value, separator, ResManager.loadKDString("元", "AmountHelper_2", "fi-fatvs-common"));
    }

    /**
     * 数值换算到万或亿（保留两位小数），后接分隔符和单位。
     */
    private static String format(BigDecimal value, String separator, String unit) {
        if (value == null) {
            return "";
        }
        String prefix = "";
        BigDecimal shown = value;
        // Thresholds compare the absolute value, so negatives scale the same way: -25000 becomes
        // -2.5 with the ten-thousand prefix.
        if (value.abs().compareTo(VALUE_YI) >= 0) {
            // Checked first, so a value of 300000000 gives 3 with the hundred-million word, not
            // 30000 with the ten-thousand word.
            shown = value.divide(VALUE_YI, 2, RoundingMode.HALF_UP);
            prefix = ResManager.loadKDString("亿", "AmountHelper_3", "fi-fatvs-common");
        } else if (value.abs().compareTo(VALUE_WAN) >= 0) {
            shown = value.divide(VALUE_WAN, 2, RoundingMode.HALF_UP);
            prefix = ResManager.loadKDString("万", "AmountHelper_4", "fi-fatvs-common");
        }
        // 12345 is divided to 1.23 and, with a space separator, prints "1.23 万元". 150.00 is not
        // scaled, and stripTrailingZeros would give 1.5E+2, but toPlainString writes "150". Zero
        // prints "0".
        return shown.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + separator + prefix + unit;
    }
}
