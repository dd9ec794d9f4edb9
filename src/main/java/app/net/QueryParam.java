package app.net;

/**
 * One name=value pair of a query string; QueryBuilder encodes both sides.
 */
public class QueryParam {
    private final String name;
    private final String value;

    public QueryParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
