/*
 * Checks that buildQuery encodes keys and values (space as +, & as %26), joins pairs with &, and
 * returns an empty string for an empty list.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class QueryBuilderTest {
    @Test
    public void encodesBothSidesAndJoinsWithAmpersand() {
        assertEquals("a+b=x%26y&limit=20",
                QueryBuilder.buildQuery(Arrays.asList(new QueryParam("a b", "x&y"), new QueryParam("limit", "20"))));
        assertEquals("", QueryBuilder.buildQuery(new ArrayList<QueryParam>()));
    }
}
