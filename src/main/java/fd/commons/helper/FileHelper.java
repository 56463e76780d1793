/*
 * Static helpers for whole-file byte and text I/O and simple directory work. Byte loading funnels
 * into loadBytesFromStream, which gathers fixed-size chunks in memory, and saveBytesToStream and
 * ReadFile(Reader) close the stream passed to them. createPackageFolder turns a dotted package
 * name into nested folders.
 */
package fd.commons.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
	private static final int DEFAULT_CHUNK_SIZE = 1024;
	public static final char FILESYSTEM_SEPARATOR = File.separatorChar;

	public static void saveBytesToFile(String fileName, byte[] theBytes)
			throws IOException {
		// The stream opened here is closed by saveBytesToStream in its finally block.
		saveBytesToStream(new FileOutputStream(fileName), theBytes);
	}

	public static void saveBytesToStream(OutputStream out, byte[] theBytes)
			throws IOException {
		try {
			out.write(theBytes);
		} finally {
			out.flush();
			out.close();
		}
	}

	public static byte[] loadBytesFromFile(String fileName) throws IOException {
		InputStream in = new FileInputStream(fileName);
		try {
			return loadBytesFromStream(in, DEFAULT_CHUNK_SIZE);
		} finally {
			in.close();
		}
	}

	public static byte[] loadBytesFromStream(InputStream in) throws IOException {
		return loadBytesFromStream(in, DEFAULT_CHUNK_SIZE);
	}

	public static byte[] loadBytesFromStream(InputStream in, int chunkSize)
			throws IOException {
		byte[] thebytes;
		if (chunkSize < 1) {
			chunkSize = DEFAULT_CHUNK_SIZE;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[chunkSize];
		int count;
		try {
			// 2500 bytes in 1024-byte chunks take reads of 1024, 1024 and 452, then -1 ends the
			// loop.
			while ((count = in.read(b, 0, chunkSize)) > 0) {
				bo.write(b, 0, count);
			}
			thebytes = bo.toByteArray();
		} finally {
			bo.close();
		}
		return thebytes;
	}

	/**
	 * Reads the reader char by char and closes it; after an IOException it prints the trace and
	 * returns what was read so far.
	 */
	public static String ReadFile(Reader reader) {
		StringBuffer buf = null;
		Reader fr = null;
		try {
			fr = reader;
			buf = new StringBuffer();
			int theChar;
			while ((theChar = fr.read()) != -1)
				buf.append((char) theChar);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (fr != null)
				try {
					fr.close();
				} catch (IOException ioe) {
				}
		}
		if (buf != null) {
			return buf.toString();
		}
		return "";
	}

	public static String ReadFile(String file) {
		StringBuffer buf = null;
		FileReader fr = null;
		try {
			// A missing file throws here, leaving buf null, so the name is printed and an empty
			// string returned; decoding uses the platform default charset.
			fr = new FileReader(file);
			buf = new StringBuffer();
			int theChar;
			while ((theChar = fr.read()) != -1)
				buf.append((char) theChar);
		} catch (IOException ioe) {
			System.out.println(file);
			ioe.printStackTrace();
		} finally {
			if (fr != null)
				try {
					fr.close();
				} catch (IOException ioe) {
				}
		}
		if (buf != null) {
			return buf.toString();
		}
		return "";
	}

	public static void WriteFile(String fileName, String content) {
		FileWriter fw = null;
		PrintWriter out = null;
		try {
			File f = new File(fileName);
			// The old file is deleted first, so append mode still starts an empty file; println
			// adds a line separator after the content.
			f.delete();
			fw = new FileWriter(fileName, true);
			out = new PrintWriter(fw);
			out.println(content);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new RuntimeException(ioe);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception ioe) {
				}
		}
	}

	public static String getFileName(String filename_dot) {
		// Cuts at the last dot: "a.b.txt" gives "a.b"; with no dot lastIndexOf is -1 and substring
		// throws StringIndexOutOfBoundsException.
		return filename_dot.substring(0, filename_dot.lastIndexOf('.'));
	}

	public static void deleteFiles(File file) {
		File f = file;
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// Children go first because File.delete cannot remove a directory that still has
			// entries; delete results are ignored.
			for (int i = 0; i < files.length; i++) {
				deleteFiles(files[i]);
			}
			f.delete();
		} else {
			f.delete();
		}
	}

	public static List getFileListInDir(String dir) {
		return getFileListInDir(dir, false);
	}

	public static List getFileListInDir(String dir, boolean includeFolder) {
		List list = new ArrayList();
		File f = new File(dir);
		// Lists only direct entries as absolute paths, without recursion; a missing path or a
		// plain file gives an empty list.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				String filePath = files[i].getAbsolutePath();
				if (files[i].isDirectory()) {
					if (includeFolder) {
						list.add(filePath);
					}
				} else
					list.add(filePath);
			}
		}
		return list;
	}

	public static List getFoldersListInDir(String dir) {
		List list = new ArrayList();
		File f = new File(dir);
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				String filePath = files[i].getAbsolutePath();
				if (files[i].isDirectory())
					list.add(filePath);
			}
		}
		return list;
	}

	public static String createPackageFolder(String basefolder, String packagepath)
			throws Exception {
		File f = new File(basefolder);
		if (f.isDirectory() == false) {
			throw new Exception("根目录不存在！ " + basefolder);
		}

		List pf = StringHelper.parseStringToArrayList(packagepath, ".");
		String filesystemSeparate = f.getPath();

		// The separator comes from the base path itself: '/' if present, else a backslash, else
		// the base is rejected, as a bare name like "src" would be.
		if (filesystemSeparate.indexOf('/') > -1)
			filesystemSeparate = "/";
		else if (filesystemSeparate.indexOf('\\') > -1)
			filesystemSeparate = "\\";
		else
			throw new Exception("目录名非法！ " + basefolder);

		String newfolder = null;
		// Each package segment becomes one folder under the previous one; for base "/out" and
		// "a.b" it makes /out/a then /out/a/b and returns "/out/a/b/".
		for (int i = 0; i < pf.size(); i++) {
			String p = (String) pf.get(i);

			newfolder = f.getPath() + filesystemSeparate + p;

			File newp = new File(newfolder);
			if (newp.isDirectory() == false) {
				newp.mkdir();
			}
			f = new File(newfolder);
		}

		return newfolder + filesystemSeparate;
	}

	public static String formatAbsoluteFilename(String filename) {
		// Both slash kinds become the platform separator, so on Windows a/b\c becomes a\b\c.
		String tmpfilename = filename.replace('/', FILESYSTEM_SEPARATOR);
		return tmpfilename.replace('\\', FILESYSTEM_SEPARATOR);
	}
}
