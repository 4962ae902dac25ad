// Stand-in for the platform's kd.bos.isv.ISVInfo: the developer (ISV) identity of this environment (see README).
package kd.bos.isv;

public class ISVInfo {
    private final String name;

    public ISVInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
