package kd.fi.fatvs.business.urge.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 催办方案的数据处理与预置脚本生成。
 */
public final class UrgeSchemeDataHelper {

    private UrgeSchemeDataHelper() {
    }

    /** 生成脚本前的检查，键 notObj、hasMsgChannel 总有值（方案编码）。 */
    public static Map<String, List<String>> getSchemeCheckBeforeGenSql(Object[] ids) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 方案用到的非预置扩展属性；无则为空 map。 */
    public static Map<String, Map<String, Set<String>>> getSchemeUseNonPresetExtProp(Object[] ids) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 生成方案（及扩展属性，可为 null）的 insert 脚本并交给视图。 */
    public static void exportInsertSQL(Object[] ids, StringBuilder sqlHead, IFormView view, String[] extPropNumbers) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 引用该扩展属性的方案编码。 */
    public static Set<String> getSchemeNum4UsedExtProp(String entityNumber, String extPropNumber) {
        throw new UnsupportedOperationException("TODO");
    }

    /** 多选下拉值 ",a,b," 的值集合。 */
    public static HashSet<String> getMulComboValueSet(String mulComboValue) {
        throw new UnsupportedOperationException("TODO");
    }
}
