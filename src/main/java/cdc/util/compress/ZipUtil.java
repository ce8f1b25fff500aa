/*
 * Creates and extracts zip archives. compress sends each given file or directory to addRec, which
 * adds entries depth first. Entry names are relative to the parent of the top-level item.
 * decompress streams through the archive entry by entry. It rejects entries that resolve outside
 * the target folder, creates directories, and copies file entries with IOUtils.copy. The shared
 * logger records every added or created path.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimalist utility class that handles zip compression/decompression using Apache Commons Compress API.
 *
 */
public final class ZipUtil {

    private static final Logger LOGGER = LogManager.getLogger(ZipUtil.class);

    private ZipUtil() {
        // Utility class
    }

    public static void compress(File out,
                                File... in) throws IOException {
        LOGGER.info("compress(" + out + ", " + Arrays.toString(in) + ")");
        // Closing the ZipArchiveOutputStream writes the zip's central directory. Without that the
        // file cannot be read as an archive.
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
            for (final File item : in) {
                addRec(zip, item.toPath().getParent(), item);
            }
        }
    }

    /**
     * Decompress a zip file into a folder.
     *
     * @param in The zip file.
     * @param outFolder The folder where extraction will take place.
     * @throws IOException When an error occurs.
     */
    public static void decompress(File in,
                                  File outFolder) throws IOException {
        LOGGER.info("decompress(" + in + ", " + outFolder + ")");
        // The archive is read as a stream, so entries are handled in the order they are stored,
        // without reading the central directory.
        try (ZipArchiveInputStream is = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(in)))) {
            ZipArchiveEntry e;
            while ((e = is.getNextZipEntry()) != null) {
                // Resolving under outFolder first lets the canonical-path check catch names such
                // as "../x".
                final File curfile = new File(outFolder, e.getName());
                // Refuse entries that would be extracted outside of the target folder
                if (!curfile.getCanonicalFile().toPath().startsWith(outFolder.getCanonicalFile().toPath())) {
                    throw new IOException("Entry outside of target folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    if (!curfile.exists()) {
                        LOGGER.info(" create dir: " + curfile);
                        curfile.mkdirs();
                    }
                } else {
                    // Parent folders are created for file entries whose directory entry is missing
                    // or comes later.
                    final File parent = curfile.getParentFile();
                    if (!parent.exists()) {
                        LOGGER.info(" create dir: " + parent);
                        parent.mkdirs();
                    }
                    LOGGER.info(" create: " + curfile);
                    try (OutputStream o = new BufferedOutputStream(new FileOutputStream(curfile))) {
                        // Copying stops at the end of the current entry, because the archive
                        // stream reports end of data there. The next getNextZipEntry then moves
                        // on.
                        IOUtils.copy(is, o);
                    }
                }
            }
        }
    }

    /**
     * With parent /data and in /data/docs/a.txt, the name is "docs/a.txt". With no parent, for
     * example a bare relative "a.txt", only the file name is used.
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

    private static void addRec(ZipArchiveOutputStream zip,
                               Path parent,
                               File in) throws IOException {
        LOGGER.info("   add: " + in);
        if (in.isFile()) {
            // Built from the File, so its size and modification time come from disk.
            final ZipArchiveEntry entry = new ZipArchiveEntry(in, getRelativeName(parent, in));
            zip.putArchiveEntry(entry);
            try (InputStream is = Files.newInputStream(in.toPath())) {
                IOUtils.copy(is, zip);
            }
            zip.closeArchiveEntry();
        } else if (in.isDirectory()) {
            // Commons Compress adds a trailing "/" to a directory entry name, which marks it as a
            // directory when the archive is read back.
            final ZipArchiveEntry entry = new ZipArchiveEntry(in, getRelativeName(parent, in));
            zip.putArchiveEntry(entry);
            zip.closeArchiveEntry();

            // A null listing, when the directory cannot be read, skips the children without
            // failing.
            final File[] children = in.listFiles();
            if (children != null) {
                for (final File item : children) {
                    addRec(zip, parent, item);
                }
            }
        } else if (in.exists()) {
            LOGGER.error(in + " is not supported");
        } else {
            LOGGER.error(in + " does not exist");
        }
    }
}
