/*
 * Computes whole years of age from a birthday to today in the system time zone.
 */
package kd.fi.fatvs.common.utils;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * 计算工具。
 */
public final class CalculateUtil {

    private CalculateUtil() {
    }

    /** 按生日计算到今天的周岁；无生日为 0。 */
    public static int calculateAge(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        // Copying into a plain Date first lets toInstant work even when the argument is a
        // java.sql.Date, whose own toInstant throws.
        LocalDate birth = new Date(birthday.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // A birthday after today gives a negative period, which is clamped to 0.
        return Math.max(Period.between(birth, LocalDate.now()).getYears(), 0);
    }
}
