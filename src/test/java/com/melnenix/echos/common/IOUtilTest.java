/*
 * Exercises IOUtil's zip, unzip, copy, delete and temp-folder helpers on a small tree that
 * makeTree builds before each test. Each file holds its own name, and files flattens a tree into
 * sorted path=content strings, so comparing two sets checks both layout and content. zipAndUnzip
 * zips the data folder with the given date and name filters, unzips it into a fresh folder and
 * reads back the data folder inside it.
 */
package com.melnenix.echos.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilTest {
	/**
	 * TemporaryFolder creates a new root before each test and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;

	@Before
	public void makeTree() throws IOException {
		data = tmp.newFolder("data");
		write(new File(data, "keep_a/x.txt"));
		write(new File(data, "keep_a/sub/y.txt"));
		write(new File(data, "other/z.txt"));
		write(new File(data, "new.txt"));
		File old = new File(data, "old.txt");
		write(old);
		// Backdated by one day so a recent cutoff date can exclude it while keeping the other
		// files.
		old.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L);
	}

	private static void write(File f) throws IOException {
		// getAbsoluteFile gives a parent even for a bare name such as the working-directory file
		// in the zip test.
		f.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Each file's content is its own name, so a file saved under the wrong name would fail the
		// comparison.
		out.write(f.getName().getBytes("UTF-8"));
		out.close();
	}

	/** The files below a folder, as paths relative to it, each with its content. */
	private static TreeSet<String> files(File dir) throws IOException {
		TreeSet<String> found = new TreeSet<String>();
		// Recurses into folders and prefixes nested paths with the folder name; empty folders add
		// nothing, so they are never compared.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				for (String inner : files(f)) {
					found.add(f.getName() + "/" + inner);
				}
			} else {
				found.add(f.getName() + "=" + new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			}
		}
		return found;
	}

	private TreeSet<String> zipAndUnzip(Date fromDate, String topLevelName) throws IOException {
		// nanoTime in the name gives each call within one test its own zip file.
		File zip = new File(tmp.getRoot(), "out" + System.nanoTime() + ".zip");
		IOUtil.zip(data, zip, fromDate, topLevelName);
		File out = tmp.newFolder();
		IOUtil.unzip(out, new ZipFile(zip));
		// Reads from out/data, so this relies on the zip keeping the source folder's name as its
		// top-level entry.
		return files(new File(out, "data"));
	}

	@Test
	public void zipThenUnzipGivesTheFilesTheFiltersKeep() throws IOException {
		assertEquals(files(data), zipAndUnzip(null, null));
		TreeSet<String> recent = files(data);
		recent.remove("old.txt=old.txt");
		// A cutoff one hour ago keeps every file from makeTree except old.txt, which is a day old.
		assertEquals(recent, zipAndUnzip(new Date(System.currentTimeMillis() - 3600 * 1000L), null));
		// With the name filter "keep", only the keep_a subtree survives; other, new.txt and
		// old.txt are dropped.
		assertEquals(new TreeSet<String>(Arrays.asList("keep_a/sub/y.txt=y.txt", "keep_a/x.txt=x.txt")),
				zipAndUnzip(null, "keep"));

		File bare = new File("IOUtilTest-bare.txt"); // a name without a folder, in the working directory
		try {
			write(bare);
			File zip = new File(tmp.getRoot(), "bare.zip");
			// A single file zips to one entry under its own name, with no folder above it.
			IOUtil.zip(bare, zip);
			File out = tmp.newFolder();
			IOUtil.unzip(out, new ZipFile(zip));
			assertEquals(new TreeSet<String>(Arrays.asList("IOUtilTest-bare.txt=IOUtilTest-bare.txt")), files(out));
		} finally {
			// Deleted in finally because it lives in the working directory, outside the temporary
			// folder.
			bare.delete();
		}
	}

	@Test
	public void unzipRefusesAnEntryOutsideTheTargetFolder() throws IOException {
		File zip = new File(tmp.getRoot(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// An entry whose name climbs out of the target with ../ must make unzip throw.
		out.putNextEntry(new ZipEntry("../evil.txt"));
		out.write(1);
		out.close();
		File target = tmp.newFolder("target");
		try {
			IOUtil.unzip(target, new ZipFile(zip));
			fail("the entry should be refused");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Zip entry is outside of the target directory"));
		}
		// Also confirms that nothing was written next to the target before the refusal.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void copyAllCopiesATreeAndDeleteRemovesIt() throws IOException {
		File copy = new File(tmp.getRoot(), "copy");
		IOUtil.copyAll(data, copy);
		assertEquals(files(data), files(copy));
		IOUtil.delete(copy);
		assertFalse(copy.exists());

		// getTempDir must return a folder that already exists and is empty; the test removes it
		// after checking.
		File made = IOUtil.getTempDir();
		assertTrue(made.isDirectory());
		assertEquals(0, made.list().length);
		made.delete();
	}
}
