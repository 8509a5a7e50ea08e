/*
 * Static helpers for files and streams: copying a stream into a file through NIO channels,
 * extracting zip entries only when they resolve inside the output directory, zipping files or
 * directory trees, recursive copy and delete, and creating a fresh temporary directory. Extraction
 * hands each entry's stream to copyInputStreamToFile. Zipping recurses through zipHelper, which
 * names each entry by removing the zipped root's parent from its absolute path. The date- and
 * name-filtered variants write through ZipStreamHelper, which opens the output file only when the
 * first entry is added, so a run that adds nothing creates no file.
 */
package com.melnenix.echos.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A helper class for IO Stream and file manipulation.
 *
 */
public class IOUtil {
    
    // private constructor to make sure this class is not instantiatable. 
    private IOUtil() {
    
    }
    
    
    /**
     * Used by the two-argument copy; it sizes both the wrapper's byte array and the largest chunk
     * each transferFrom call may move.
     */
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public static void copyInputStreamToFile(final InputStream input, File dest) throws IOException {
        copyInputStreamToFile(input, dest, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates or truncates dest, then copies until the wrapping channel reports itself closed. The
     * wrapper owns the input stream: closing it closes the BufferedInputStream around input.
     * Errors on close are printed and swallowed, so only failures during the copy reach the
     * caller.
     */
    public static void copyInputStreamToFile(final InputStream input, File dest, final int buffer_size) throws IOException {

        ReadableByteChannel inChannel = null;
        FileChannel outFileChannel = null;
        FileOutputStream outputStream = null;

        try {
            // Channel over the input stream that closes itself at end of stream,
            // which ends the transfer loop below.
            inChannel = new ReadableByteChannel() {

                byte buffer[] = new byte[buffer_size];
                boolean isOpen = true;
                BufferedInputStream in = new BufferedInputStream(input, buffer_size);

                @Override
                public void close() throws IOException {
                    isOpen = false;
                    in.close();
                }

                @Override
                public boolean isOpen() {
                    return isOpen;
                }

                @Override
                public int read(ByteBuffer dst) throws IOException {

                    // Asks for no more than dst has room for and no more than the array holds, so
                    // the put below cannot overflow dst; with 2048 bytes of buffer and 500
                    // remaining in dst, at most 500 are read.
                    int readBytes = in.read(buffer, 0, Math.min(dst.remaining(), buffer.length));
                    if (readBytes > -1) {
                        dst.put(buffer, 0, readBytes);
                        return readBytes;
                    }
                    // End of stream closes the channel and returns 0 rather than -1, so
                    // transferFrom simply reports what it moved and the isOpen check ends the
                    // loop.
                    this.close();
                    return 0;

                }

            };

            outputStream = new FileOutputStream(dest);
            outFileChannel = outputStream.getChannel();

            // File position where the next chunk is written, advanced by each transfer; chunks of
            // 2048 and then 100 bytes leave it at 2148.
            long read = 0L;
            // A transfer may move fewer bytes than asked, so the loop keeps going until the end of
            // the input has closed the channel.
            while (inChannel.isOpen())
                read += outFileChannel.transferFrom(inChannel, read, buffer_size);

        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Handles entries in the zip's own order; file entries create their parent directories
     * themselves, so they need not follow their directory entries.
     */
    public static void unzip(File outputDir, ZipFile zFile) throws IOException {
        
        Enumeration<? extends ZipEntry> entries = zFile.entries();
        while (entries.hasMoreElements()) {
            unzip(outputDir, zFile, entries.nextElement());
        }
    }

    public static void unzip(File outputDir, ZipFile zFile, ZipEntry e) throws IOException {
        unzip(outputDir, zFile, e, e.getName());
    }

    /**
     * targetName may differ from the entry name, so an entry can be written under another relative
     * path inside outputDir.
     */
    public static void unzip(File outputDir, ZipFile zFile, ZipEntry e, String targetName) throws IOException {
        File destination = new File(outputDir, targetName);
        // A null outputDir is checked against the working directory. Names that resolve after
        // canonicalization (for example through ".." segments) to a place outside the directory
        // raise IOException before anything is created or written.
        if (!isWithinDirectory(outputDir != null ? outputDir : new File(""), destination)) {
            throw new IOException("Zip entry is outside of the target directory: " + targetName);
        }
        if (e.isDirectory()) {
            destination.mkdirs();
        } else {
            destination.getParentFile().mkdirs();
            copyInputStreamToFile(zFile.getInputStream(e), destination);
        }
    }

    /**
     * Both paths are canonical, so ".." and symbolic links are resolved before comparing. The
     * trailing separator keeps a sibling with a longer name from matching: for dir /tmp/out,
     * /tmp/outside/a fails the test and /tmp/out/a passes.
     */
    private static boolean isWithinDirectory(File dir, File candidate) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return candidatePath.equals(dirPath) || candidatePath.startsWith(prefix);
    }

    private static void zipHelper(ZipOutputStream zipStream, File file, File base) throws IOException {
        // Entry names use forward slashes with the base prefix cut once; base /home/u and file
        // /home/u/docs/a.txt give "docs/a.txt". Pattern.quote keeps path characters from acting as
        // regex syntax.
        String basePath = base.getAbsolutePath().replace('\\', '/') + "/";
        String targetPath = file.getAbsolutePath().replace('\\', '/').replaceFirst(Pattern.quote(basePath), "");
        if (file.isDirectory()) {
            // The trailing "/" marks a directory entry. Children keep the same base, so their
            // names carry this directory's path as a prefix.
            zipStream.putNextEntry(new ZipEntry(targetPath + "/"));

            for (File f : file.listFiles()) {
                zipHelper(zipStream, f, base);
            }
        } else {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                zipHelper(zipStream, in, targetPath);
            } finally {
                if (in != null)
                    in.close();
                // Flushes after each file, even when reading it failed.
                zipStream.flush();
            }
        }
    }

    /**
     * Leaves the entry open and does not close content; the next putNextEntry or closing the
     * stream finishes the entry.
     */
    private static void zipHelper(ZipOutputStream zipStream, InputStream content, String name) throws IOException {
        ZipEntry e = new ZipEntry(name);
        zipStream.putNextEntry(e);

        byte[] buffer = new byte[1024];
        int read = -1;
        while ((read = content.read(buffer)) >= 0)
            zipStream.write(buffer, 0, read);
    }

    /**
     * A directory older than fromdate gets no entry of its own, but its children are still visited
     * and each is filtered by date alone. topLevelFolderName filters only the level it is passed
     * to: the root directory is added only if its name contains it, only matching children are
     * entered, and deeper calls get null. With filter "log", root "logs" and child "app.log" are
     * kept and "cfg.txt" is skipped. A file root ignores the name filter.
     */
    private static void zipHelper(ZipStreamHelper zipStreamHelper, File file, File base, Date fromdate, String topLevelFolderName) throws IOException {
        String basePath = base.getAbsolutePath().replace('\\', '/') + "/";
        String targetPath = file.getAbsolutePath().replace('\\', '/').replaceFirst(Pattern.quote(basePath), "");
        if (file.isDirectory()) {
            boolean doAddToZip = true;
            if ((fromdate != null) && (file.lastModified() < fromdate.getTime()))
                doAddToZip = false;

            if (topLevelFolderName != null) {
                if (!file.getName().contains(topLevelFolderName))
                    doAddToZip = false;

            }
            if (doAddToZip)
                zipStreamHelper.addDirectory(targetPath);

            for (File f : file.listFiles()) {
                if (topLevelFolderName != null) {
                    String fName = f.getName();
                    if (fName.contains(topLevelFolderName))
                        zipHelper(zipStreamHelper, f, base, fromdate, null);

                } else
                    zipHelper(zipStreamHelper, f, base, fromdate, null);
            }
        } else {
            BufferedInputStream in = null;
            boolean dozip = true;
            // Files last modified before fromdate, compared in milliseconds, are left out.
            if ((fromdate != null) && (file.lastModified() < fromdate.getTime()))
                dozip = false;
            if (dozip)
                try {
                    in = new BufferedInputStream(new FileInputStream(file));
                    zipStreamHelper.addFile(in, targetPath);
                } finally {
                    if (in != null)
                        in.close();
                    zipStreamHelper.flush();
                }
        }
    }

    /**
     * base is the parent of file, so the zipped item's own name starts every entry: zipping
     * /a/b/dir gives "dir/" and "dir/x".
     */
    public static void zip(ZipOutputStream zipStream, File file) throws IOException {
        File base = file.getAbsoluteFile().getParentFile();
        zipHelper(zipStream, file, base);
    }

    public static void zip(ZipStreamHelper zipStreamHelper, File file, Date fromdate, String toplevelFolderName) throws IOException {
        File base = file.getAbsoluteFile().getParentFile();
        zipHelper(zipStreamHelper, file, base, fromdate, toplevelFolderName);
    }

    public static void zip(File input, File output) throws IOException {
        zip(new File[] { input }, output);
    }

    public static void zip(File input, File output, Date fromDate, String toplevelFolderName) throws IOException {
        zip(new File[] { input }, output, fromDate, toplevelFolderName);
    }

    public static void zip(File input[], File output) throws IOException {
        zip(input, output, null, null);
    }

    /**
     * Puts every input into one archive, each named relative to its own parent, and closes the
     * archive even when zipping fails.
     */
    public static void zip(File input[], File output, Date fromDate, String toplevelFolderName) throws IOException {
        ZipStreamHelper zipStreamHelper = null;
        try {
            zipStreamHelper = new ZipStreamHelper(output);
            for (File f : input) {
                zip(zipStreamHelper, f, fromDate, toplevelFolderName);
            }
        } finally {
            zipStreamHelper.closeStream();
        }
    }

    /**
     * Copies what src contains, not src itself, into dest. Directories are created only when a
     * file is written into them, so empty subdirectories are not recreated.
     */
    public static void copyAll(File src, File dest) throws IOException {
        for (File f : src.listFiles()) {
            copyAllHelper(f, dest);
        }
    }

    private static void copyAllHelper(File src, File dest) throws IOException {
        // if src is a directory then recurse
        if (src.isDirectory()) {
            File newDest = new File(dest, src.getName());
            for (File f : src.listFiles()) {
                copyAllHelper(f, newDest);
            }
        } else { // else copy over the file
            if (!dest.exists())
                dest.mkdirs();    

            copyFile(src, new File(dest, src.getName()));
        }
    }

    /**
     * Overwrites dest. The source size is read once, and the loop repeats because transferFrom may
     * copy fewer bytes than asked.
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            FileChannel sourceChannel = inputStream.getChannel();
            outputStream = new FileOutputStream(dest);
            FileChannel destinationChannel = outputStream.getChannel();
            long size = sourceChannel.size();
            long count = 0;
            while (count < size)
                count += destinationChannel.transferFrom(sourceChannel, count, size - count);

        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Deletes depth-first, because a directory must be empty before File.delete can remove it.
     * After two failed attempts the path is only scheduled for removal at JVM exit. A null or
     * missing path does nothing, and no exception is thrown.
     */
    public static void delete(File f) {
        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File sf : files) {
                        delete(sf);
                    }
                }
            }
            if (!f.delete()) { // try twice
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
        }
    }

    /**
     * Tries names built from the current time plus an offset, such as "5000_tmp" and then
     * "5001_tmp", up to 1000 of them. mkdirs returning false, as when another process claimed the
     * name first, moves on to the next name.
     */
    public static File getTempDir() throws FileNotFoundException {
        File base = new File(System.getProperty("java.io.tmpdir"));
        long baseTime = System.currentTimeMillis();
        int maxItt = 1000;
        for (int i = 0; i < maxItt; i++) {
            File attempt = new File(base, Long.toString(baseTime + i) + "_tmp");
            if (!attempt.exists() && attempt.mkdirs()) {
                return attempt;
            }
        }

        throw new FileNotFoundException("Could not create temporary directory in " + base.getAbsolutePath());
    }

    /**
     * Lazily opened zip writer over the output file; the buffered and file streams are kept so
     * closeStream can close each one.
     */
    private static class ZipStreamHelper {
        File outputFile = null;
        ZipOutputStream zipOut = null;
        FileOutputStream fileOut = null;
        BufferedOutputStream buffOut = null;

        public ZipStreamHelper(File outputFile) {
            this.outputFile = outputFile;
        }

        /**
         * The trailing "/" marks the entry as a directory.
         */
        public void addDirectory(String targetPath) throws FileNotFoundException, IOException {
            openStream();

            zipOut.putNextEntry(new ZipEntry(targetPath + "/"));

        }

        public void addFile(BufferedInputStream in, String targetPath) throws FileNotFoundException, IOException {
            openStream();
            zipHelper(zipOut, in, targetPath);

        }

        // Opens the output file lazily on the first entry added.
        private void openStream() throws FileNotFoundException {
            if (zipOut == null) {
                fileOut = new FileOutputStream(outputFile);
                buffOut = new BufferedOutputStream(fileOut);
                zipOut = new ZipOutputStream(buffOut);

            }
        }

        /**
         * Does nothing until the first entry has opened the stream.
         */
        public void flush() throws IOException {
            if (zipOut != null)
                zipOut.flush();
        }

        /**
         * Closing zipOut finishes the archive; the two inner streams are then closed as well. If
         * nothing was added, no stream exists and nothing is closed.
         */
        public void closeStream() throws IOException {
            if (zipOut != null) {
                zipOut.flush();
                zipOut.close();
            }
            if (buffOut != null)
                buffOut.close();

            if (fileOut != null)
                fileOut.close();
        }
    }
}
