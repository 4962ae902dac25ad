// Stand-in part: a control that loads its own data when its form has been bound (a report list, ...).
package standin;

public interface Loadable {
    void load();
}
