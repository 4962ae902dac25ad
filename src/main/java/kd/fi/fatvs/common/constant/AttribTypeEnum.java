package kd.fi.fatvs.common.constant;

/**
 * 扩展属性的属性类型（只列出代码用到的；取值待与元数据核对）。
 */
public enum AttribTypeEnum {
    ENUM("2", "枚举");

    private final String value;

    private final String name;

    AttribTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
