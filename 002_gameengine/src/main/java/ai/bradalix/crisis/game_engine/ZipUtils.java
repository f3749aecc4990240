/*
 * Reads, extracts and builds ZIP archives with java.util.zip. Entry lookup compares names after
 * turning backslashes into forward slashes, so a name written with either separator matches. zip
 * lists the base directory with listFilesRecursively and names each file's entry with
 * relativizeFile. unzip writes each entry under a destination directory.
 */
package ai.bradalix.crisis.game_engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The Class ZipUtils. Provides useful functions for handling ZIP files.
 */
public class ZipUtils {
	//-------------------------------------------------------------------------------------------------

	final public static ZipEntry getZipEntry(final ZipFile zipFile, final String entry) {
		// Scans the entries in archive order. It returns the first entry whose normalised name
		// equals the normalised request, or null when none matches.
		for (final Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
			final ZipEntry zipEntry = (ZipEntry) entries.nextElement();
			final String zipEntryName = zipEntry.getName().replaceAll("\\\\", "/");
			if (StringUtils.equals(entry.replaceAll("\\\\", "/"), zipEntryName)) {
				return zipEntry;
			}
		}

		return null;
	}

		//-------------------------------------------------------------------------------------------------
		public static byte[] getBytesFromArchive(final File archive, final String requested) throws ZipException, IOException {
			try (final ZipFile zipFile = new ZipFile(archive)) {
				final ZipEntry entry = getZipEntry(zipFile, requested);
				// A missing entry yields null rather than an exception, and try-with-resources
				// closes the archive in either case.
				if (entry == null) {
					return null;
				}

				final InputStream is = zipFile.getInputStream(entry);
				final byte[] bytes = IOUtils.toByteArray(is);
				is.close();

				return bytes;
			}
		}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Unzips a ZIP file under a given directory.
	 *
	 * @param fileName the ZIP file's name to be unziped.
	 * @param destinationDir the directory in which the files and directories contained in the ZIP file should be extracted.
	 * @throws IOException
	 */
	public static void unzip(final String fileName, final String destinationDir) throws IOException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(fileName);
		} catch (final ZipException e1) {
			System.err.println("exception: " + e1);
			throw e1;
		} catch (final IOException e2) {
			System.err.println("exception: " + e2);
			throw e2;
		}

		try {
			final Enumeration list = zipFile.entries();
			// The canonical form with a trailing separator means a sibling such as /out-x cannot
			// pass the prefix test meant for /out.
			final String destinationPath = new File(destinationDir).getCanonicalPath() + File.separator;
			while (list.hasMoreElements()) {
				final ZipEntry ze = (ZipEntry) list.nextElement();
				final String name = ze.getName();
				final File target = new File(destinationDir + "/" + ze.getName());

				// entries that would end up outside the destination directory are skipped
				if (!target.getCanonicalPath().startsWith(destinationPath)) {
					System.err.println("skipping entry outside destination: " + name);
					continue;
				}

				// A name ending in a slash or backslash is a directory entry and only creates that
				// directory. Any other entry is read fully into memory and written out, and
				// missing parent directories are created.
				if (!name.endsWith("/") && !name.endsWith("\\")) {
					try {
						FileUtils.writeByteArrayToFile(target, IOUtils.toByteArray(zipFile.getInputStream(ze)));
					} catch (final IOException e) {
						System.err.println("exception: " + e);
					}
				} else {
					FileUtils.forceMkdir(target);
				}

			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	//-------------------------------------------------------------------------------------------------
	public static boolean zip(final File jarFile, final File baseDir) throws IOException {		
		try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jarFile))) {
			final List<File> files = listFilesRecursively(baseDir);

			for (final File file : files) {
				// Directories get no entry of their own and appear only through the paths of the
				// files inside them, so empty directories are not stored.
				if (file.isDirectory()) {
					continue;
				} else {
					final byte[] fileBytes = FileUtils.readFileToByteArray(file);
					final String relFileName = relativizeFile(file, baseDir);
					out.putNextEntry(new ZipEntry(relFileName));
					out.write(fileBytes);
					out.closeEntry();
				}
			}		
		}
		// The method returns true on every normal exit, and failures surface as IOException
		// instead.
		return true;
	}

	//-------------------------------------------------------------------------------------------------
	/**
	 * Lists the files and directories in a given folder recursively.
	 * The contents of subdirectories come before the entries of the folder itself.
	 *
	 * @param baseDir folder to examine
	 * @return list of the files and directories found
	 */
	public static List<File> listFilesRecursively(final File baseDir) {
		final File[] filesInDir = baseDir.listFiles();
		// With a base holding directory a, which contains x.txt, and a file b.txt, the result is
		// [a/x.txt, a, b.txt]. The base's own entries come in listing order.
		final List<File> result = new ArrayList<File>(filesInDir.length);

		for (final File file : filesInDir) {
			if (file.isDirectory()) {
				final List<File> subFiles = listFilesRecursively(file);
				result.addAll(subFiles);
			}
		}
		result.addAll(Arrays.asList(filesInDir));

		return result;
	}

	//-------------------------------------------------------------------------------------------------
	public static String relativizeFile(final File file, final File relativeTo) {
		final String fileName = file.getAbsolutePath().replaceAll("\\\\", "/");
		final String relativeToName = relativeTo.getAbsolutePath().replaceAll("\\\\", "/");

		// The +1 skips the separator after the base path. For example, /w/base/a/x.txt against
		// /w/base gives a/x.txt. The method assumes that file lies under relativeTo.
		return fileName.substring(relativeToName.length() + 1);
	}

	//-------------------------------------------------------------------------------------------------
	public static void main(final String[] args) {
		try {
			// This manual entry point zips one fixed directory into one fixed archive path.
			zip(new File("d:\\alma.jar"), new File("d:\\work\\fables"));
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
