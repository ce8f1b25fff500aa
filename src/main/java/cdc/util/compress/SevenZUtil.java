/*
 * Creates and extracts 7z archives. compress writes each given file or directory through addRec,
 * which walks directories depth first. Each entry is named by its path relative to the parent of
 * the top-level item it came from. decompress reads entries in archive order. It rejects any entry
 * whose canonical path falls outside the target folder, creates missing directories, and copies
 * each file entry's bytes with a loop bounded by the entry size. Both directions share one buffer
 * size and send their progress and errors to one logger.
 */
package cdc.util.compress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimalist utility class that handles 7z compression/decompression using Apache Commons Compress API.
 *
 */
public final class SevenZUtil {
    private static final Logger LOGGER = LogManager.getLogger(SevenZUtil.class);

    /**
     * Buffer length in bytes for both copy loops, and the largest read asked for in decompress.
     */
    private static final int BUFFER_SIZE = 1024;

    private SevenZUtil() {
        // Utility class
    }

    /**
     * Entry names keep the top-level item's own name. For example, compress(out, /data/docs)
     * stores "docs" and "docs/a.txt". Missing or unsupported inputs are logged and skipped, and
     * the archive is still written.
     */
    public static void compress(File out,
                                File... in) throws IOException {
        LOGGER.info("compress(" + out + ", " + Arrays.toString(in) + ")");
        // Closing the SevenZOutputFile when the block ends is what writes the finished archive.
        try (SevenZOutputFile zip = new SevenZOutputFile(out)) {
            for (final File item : in) {
                addRec(zip, item.toPath().getParent(), item);
            }
        }
    }

    /**
     * Decompress a 7z archive into a folder.
     *
     * @param in The 7z archive.
     * @param outFolder The folder where extraction will take place.
     * @throws IOException When an error occurs.
     */
    public static void decompress(File in,
                                  File outFolder) throws IOException {
        LOGGER.info("decompress(" + in + ", " + outFolder + ")");
        try (SevenZFile sevenZFile = new SevenZFile(in)) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                // The entry name is resolved under outFolder before the containment check, so
                // names such as "../x" are caught there.
                final File curfile = new File(outFolder, entry.getName());
                // Refuse entries that would be extracted outside of the target folder
                if (!curfile.getCanonicalFile().toPath().startsWith(outFolder.getCanonicalFile().toPath())) {
                    throw new IOException("Entry outside of target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!curfile.exists()) {
                        LOGGER.info("   create dir: " + curfile);
                        curfile.mkdirs();
                    }
                } else {
                    // A file entry can arrive without its directory entry coming first, so its
                    // parent folders are created on demand.
                    final File parent = curfile.getParentFile();
                    if (!parent.exists()) {
                        LOGGER.info("   create dir: " + parent);
                        parent.mkdirs();
                    }
                    LOGGER.info("   create: " + curfile);
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(curfile));) {
                        final byte[] buffer = new byte[BUFFER_SIZE];
                        int n = 0;
                        // Exactly getSize() bytes are copied, at most BUFFER_SIZE per read. The
                        // cast happens only when fewer than BUFFER_SIZE bytes remain, so it fits an int.
                        // For example, a 2500-byte entry is read as 1024, 1024, then 452. An empty
                        // entry yields an empty file.
                        long totalSizeOfEntry = entry.getSize();
                        while (totalSizeOfEntry > 0) {
                            n = sevenZFile.read(buffer,
                                                0,
                                                totalSizeOfEntry >= BUFFER_SIZE ? BUFFER_SIZE
                                                        : (int) totalSizeOfEntry);
                            out.write(buffer,
                                      0,
                                      n);
                            totalSizeOfEntry -= n;
                        }
                        // Pushes the buffered bytes to the file before try-with-resources closes
                        // it.
                        out.flush();
                    }
                }
            }

        }
    }

    /**
     * A null parent means the top-level item had no parent path, for example the relative path
     * "a.txt". The entry is then just the file name. Otherwise, with parent /data and in
     * /data/docs/a.txt, the name is "docs/a.txt", written with the platform separator by
     * File.getPath.
     */
    private static String getRelativeName(Path parent,
                                          File in) {
        if (parent == null) {
            return in.getName();
        } else {
            final Path nf = parent.relativize(in.toPath());
            return nf.toFile().getPath();
        }
    }

    /**
     * The same parent is passed down the whole recursion, so every descendant's name stays
     * relative to the top-level item's parent and not to its own folder.
     */
    private static void addRec(SevenZOutputFile zip,
                               Path parent,
                               File in) throws IOException {
        LOGGER.info("   add: " + in);
        if (in.isFile()) {
            final SevenZArchiveEntry entry = zip.createArchiveEntry(in,
                                                                    getRelativeName(parent,
                                                                                    in));
            // The entry must be open before content is written to it, and closed before the next
            // putArchiveEntry.
            zip.putArchiveEntry(entry);
            try (InputStream is = new BufferedInputStream(new FileInputStream(in))) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // Copies until read signals end of file. Each chunk goes into the current entry.
                while ((count = is.read(buffer)) > 0) {
                    zip.write(buffer,
                              0,
                              count);
                }
            }
            zip.closeArchiveEntry();
        } else if (in.isDirectory()) {
            final SevenZArchiveEntry entry = zip.createArchiveEntry(in,
                                                                    getRelativeName(parent,
                                                                                    in));
            // A directory gets its own entry with no content, so empty folders are kept in the
            // archive.
            zip.putArchiveEntry(entry);
            zip.closeArchiveEntry();

            // listFiles returns null when the directory cannot be listed. Its children are then
            // skipped without an error.
            final File[] children = in.listFiles();
            if (children != null) {
                for (final File item : children) {
                    addRec(zip,
                           parent,
                           item);
                }
            }
        } else if (in.exists()) {
            LOGGER.error(in + " is not supported");
        } else {
            LOGGER.error(in + " does not exist");
        }
    }
}
