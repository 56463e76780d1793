/*
 * Tests FileHelper on a temporary folder. The first test covers saving and loading bytes, checking
 * that the file was closed, overwriting and reading text, reading a missing file and stripping an
 * extension. The second covers creating package folders from a dotted name, listing files and
 * folders, deleting recursively and the error for a missing base folder.
 */
package fd.commons.helper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savesLoadsWritesAndReadsFiles() throws Exception {
        String bin = tmp.getRoot() + "/data.bin";
        byte[] bytes = new byte[3000];
        // The byte cast wraps every 256 values, so 3000 bytes cover every byte value several
        // times.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        FileHelper.saveBytesToFile(bin, bytes);
        assertTrue(Arrays.equals(bytes, FileHelper.loadBytesFromFile(bin)));
        // On Linux /proc/self/fd holds one link per open descriptor of this process. A canonical
        // path equal to data.bin would mean one of the calls above left the file open.
        File[] open = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < open.length; i++) {
            assertNotEquals("the file is closed", new File(bin).getCanonicalPath(), open[i].getCanonicalPath());
        }

        String txt = tmp.getRoot() + "/a.txt";
        FileHelper.WriteFile(txt, "old text");
        // The second write replaces the first, and ReadFile returns each line followed by the
        // platform line separator.
        FileHelper.WriteFile(txt, "new");
        assertEquals("new" + System.getProperty("line.separator"), FileHelper.ReadFile(txt));
        assertEquals("reader", FileHelper.ReadFile(new StringReader("reader")));
        // A missing file reads as an empty string.
        assertEquals("", FileHelper.ReadFile(tmp.getRoot() + "/none.txt"));
        // Only the last extension is removed.
        assertEquals("a.b", FileHelper.getFileName("a.b.txt"));
    }

    @Test
    public void createsPackageFoldersListsAndDeletesThem() throws Exception {
        String base = tmp.getRoot().getPath();
        String folder = FileHelper.createPackageFolder(base, "com.demo.web");
        // Each part of the dotted name becomes a nested folder, and the returned path ends with
        // '/'.
        assertEquals(base + "/com/demo/web/", folder);
        assertTrue(new File(folder).isDirectory());
        FileHelper.WriteFile(base + "/com/readme.txt", "x");

        assertEquals(Arrays.asList(new String[] { base + "/com/readme.txt" }), FileHelper.getFileListInDir(base + "/com"));
        // With true, this tree of one file and two folders gives two entries.
        assertEquals(2, FileHelper.getFileListInDir(base + "/com", true).size());
        assertEquals(Arrays.asList(new String[] { base + "/com/demo" }), FileHelper.getFoldersListInDir(base + "/com"));

        FileHelper.deleteFiles(new File(base + "/com"));
        assertFalse(new File(base + "/com").exists());
        try {
            FileHelper.createPackageFolder(base + "/none", "a.b");
            fail();
        } catch (Exception e) {
            // The message names the missing base folder.
            assertEquals("根目录不存在！ " + base + "/none", e.getMessage());
        }
    }
}
