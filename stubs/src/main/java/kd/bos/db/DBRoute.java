/*
 * Host stand-in: a database route, known by its name.
 */
package kd.bos.db;

public class DBRoute {

    private final String route;

    private DBRoute(String route) {
        this.route = route;
    }

    public static DBRoute of(String route) {
        return new DBRoute(route);
    }

    public String getRouteKey() {
        return route;
    }
}
