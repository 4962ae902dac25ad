// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language field (see README).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }
}
