/*
 * Tests AjaxHelper.addJSON and addXML with a string, null and a two-row Result read from a
 * database table. A second test checks that any other value type is refused with the same fixed
 * message from both methods.
 */
package fd.commons.helper;

import static org.junit.Assert.*;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import fd.commons.jdbc.Result;
import fd.commons.jdbc.SQLExecutor;

public class AjaxHelperTest {

    /**
     * The table is recreated on each call. Its first row holds an '&' so that XML escaping can be
     * checked. The executor is closed in finally after the rows have been read.
     */
    static Result twoRows() {
        SQLExecutor db = new SQLExecutor();
        try {
            db.executeDDL("create or replace table t_ajax(id int, name varchar(20))");
            db.executeDDL("insert into t_ajax values(1, 'a&b'), (2, 'c')");
            return db.execute("select id, name from t_ajax order by id");
        } finally {
            db.close();
        }
    }

    @Test
    public void addsStringsAndResultsAsJsonAndXml() {
        Result rs = twoRows();
        JSONObject json = new JSONObject();
        AjaxHelper.addJSON(json, "title", "fruit");
        AjaxHelper.addJSON(json, "rows", rs);
        assertEquals("fruit", json.getString("title"));
        JSONArray rows = json.getJSONArray("rows");
        assertEquals(2, rows.size());
        assertEquals("a&b", rows.getJSONObject(0).getString("name"));
        // Adding a Result also stores its column names under the key followed by "ColumnNames".
        assertTrue(json.getJSONArray("rowsColumnNames").contains("name"));

        assertEquals("<title>fruit</title>", AjaxHelper.addXML(json, "title", "fruit"));
        // addXML escapes '<', '>' and '&' in string values.
        assertEquals("<title>a &lt;b&gt; &amp; c</title>", AjaxHelper.addXML(json, "title", "a <b> & c"));
        assertEquals("<title></title>", AjaxHelper.addXML(json, "title", null));
        // A null value is stored as an empty string.
        AjaxHelper.addJSON(json, "none", null);
        assertEquals("", json.getString("none"));
        String xml = AjaxHelper.addXML(json, "rows", rs);
        // A Result becomes a <rows> element that holds one <row> element per row, and its values
        // are escaped as well.
        assertTrue(xml, xml.startsWith("<rows><row>"));
        assertTrue(xml, xml.indexOf("<name>a&amp;b</name>") > 0);
        assertTrue(xml, xml.indexOf("<id>2</id>") > 0);
    }

    @Test
    public void refusesOtherTypes() {
        try {
            AjaxHelper.addJSON(new JSONObject(), "n", new Integer(1));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupport parameter type : java.lang.Integer", e.getMessage());
        }
        try {
            AjaxHelper.addXML(new JSONObject(), "n", new Integer(1));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unsupport parameter type : java.lang.Integer", e.getMessage());
        }
    }
}
