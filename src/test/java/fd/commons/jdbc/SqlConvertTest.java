/*
 * Checks SqlConvert.convert under several dbtype settings by loading a separate copy of SqlConvert
 * for each one. The convert helper writes a dbinfo.properties into a temporary folder, puts that
 * folder ahead of the compiled classes in a URLClassLoader with no parent, and calls the static
 * convert method by reflection. The main test instead starts a child JVM with the same classpath
 * and inspects what it prints.
 */
package fd.commons.jdbc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fd.commons.helper.FileHelper;

/**
 * SqlConvert reads dbtype once per class loading, so each dbtype runs in a class loader (or a JVM)
 * of its own whose classpath starts with a dbinfo.properties that sets it.
 */
public class SqlConvertTest {
    /**
     * TemporaryFolder gives each test its own folders, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String settingsFor(int dbtype) throws Exception {
        File dir = tmp.newFolder();
        // The file holds a single key, for example dbtype=60 for the PointBase cases.
        FileHelper.WriteFile(dir + "/dbinfo.properties", "dbtype=" + dbtype);
        return dir.getPath();
    }

    private String classes() {
        // The location of the code source that holds SqlConvert, so the isolated loader and the
        // child JVM can find the class again.
        return SqlConvert.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    private String convert(int dbtype, String sql) throws Exception {
        URL[] path = new URL[] { new File(settingsFor(dbtype)).toURI().toURL(), new File(classes()).toURI().toURL() };
        // With a null parent the loader doesn't delegate to the application class loader, so
        // SqlConvert is loaded afresh from these URLs and reads this folder's dbtype.
        Class convert = new URLClassLoader(path, null).loadClass(SqlConvert.class.getName());
        try {
            // convert is static, so invoke gets null as its target.
            return (String) convert.getMethod("convert", new Class[] { String.class }).invoke(null, new Object[] { sql });
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so tests can catch the RuntimeException that convert
            // threw, with its own message.
            throw (Exception) e.getTargetException();
        }
    }

    @Test
    public void pointBaseRewritesTheOracleFunctions() throws Exception {
        // Under dbtype 60, substr(x, a, b) becomes SUBSTRING(x FROM a FOR b), nvl becomes COALESCE
        // and to_number becomes a CAST to DOUBLE PRECISION, also when the calls are nested.
        assertEquals("select SUBSTRING(code FROM  1 FOR  3) from t", convert(60, "select substr(code, 1, 3) from t"));
        assertEquals("select COALESCE(CAST(SUBSTRING(code FROM  2) AS DOUBLE PRECISION), 0) from t",
                convert(60, "select nvl(to_number(substr(code, 2)), 0) from t"));
        assertEquals("select SUBSTRING(COALESCE(a, 'x') FROM  2 FOR  3) from t", convert(60, "select substr(nvl(a, 'x'), 2, 3) from t"));
        // Only whole function names are rewritten: nvl_flag stays as it is.
        assertEquals("select nvl_flag, COALESCE(a, b) from t", convert(60, "select nvl_flag, nvl(a, b) from t"));
        // Upper-case names and whitespace before the parenthesis (a space, a tab) still match; the
        // rest of the statement keeps its case.
        assertEquals("SELECT COALESCE(a, b), CAST(c AS DOUBLE PRECISION) FROM T", convert(60, "SELECT NVL (a, b), TO_NUMBER\t(c) FROM T"));
        // SQL already in the target form passes through unchanged.
        assertEquals("select nvl_flag, substring(a from 1) from t", convert(60, "select nvl_flag, substring(a from 1) from t"));
    }

    @Test
    public void oracleLeavesSqlAndOtherDatabasesRefuseTheFunctions() throws Exception {
        // dbtype 10 leaves the Oracle functions as written.
        assertEquals("select substr(code, 1, 3) from t", convert(10, "select substr(code, 1, 3) from t"));
        // dbtype 53 passes SQL without those functions, but throws on nvl with the message checked
        // below.
        assertEquals("select code from t", convert(53, "select code from t"));
        try {
            convert(53, "select nvl(code, 0) from t");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unspplied Database!", e.getMessage());
        }
    }

    @Test
    public void mainPrintsTheConvertedSample() throws Exception {
        // Runs SqlConvert's main in a child JVM from the current java.home with the dbtype 60
        // folder first on the classpath; stderr is merged so the output string also carries any
        // failure text.
        Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
                settingsFor(60) + File.pathSeparator + classes(), SqlConvert.class.getName() }).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        // The output is read to the end before waitFor, so the child can't block on a full pipe.
        String out = new String(FileHelper.loadBytesFromStream(in));
        assertEquals(0, p.waitFor());
        // The converted sample query must appear, and no substr( may remain.
        assertTrue(out, out.indexOf("where SUBSTRING(pro_code FROM  1 FOR  10)=(    select SUBSTRING(pro_code FROM  1 FOR  10) as pro10") > -1);
        assertEquals(out, -1, out.indexOf("substr("));
    }
}
