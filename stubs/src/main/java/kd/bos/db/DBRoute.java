// Stand-in for the platform's kd.bos.db.DBRoute: a named database route; every route reaches the same stand-in store (see README).
package kd.bos.db;

public final class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
