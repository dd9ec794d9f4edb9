/*
 * Builds a form-encoded query string, percent-encoding each name and value as UTF-8 and joining
 * pairs with '&'. For example, name "a b" with value "x&y" gives "a+b=x%26y", and an empty list
 * gives "".
 */
package app.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class QueryBuilder {
    private static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this fallback to the
            // default-charset encode should not run.
            return URLEncoder.encode(String.valueOf(value));
        }
    }

    public static String buildQuery(List<QueryParam> parameters) {
        StringBuilder query = new StringBuilder();

        for (QueryParam param : parameters) {
            if (query.length() > 0) {
                query.append('&');
            }
            String name = param.getName();
            String value = param.getValue();

            query.append(encode(name));
            query.append("=");
            query.append(encode(value));
        }
        return query.toString();
    }
}
