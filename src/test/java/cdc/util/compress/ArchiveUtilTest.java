package cdc.util.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Tests of ZipUtil and SevenZUtil, each run with both formats.
 */
class ArchiveUtilTest {
    @TempDir
    Path tmp;

    private static void compress(String format,
                                 File out,
                                 File... in) throws IOException {
        if (format.equals("zip")) {
            ZipUtil.compress(out, in);
        } else {
            SevenZUtil.compress(out, in);
        }
    }

    private static void decompress(String format,
                                   File in,
                                   File outFolder) throws IOException {
        if (format.equals("zip")) {
            ZipUtil.decompress(in, outFolder);
        } else {
            SevenZUtil.decompress(in, outFolder);
        }
    }

    private static Set<String> tree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            final Set<String> set = new TreeSet<>();
            paths.filter(p -> !p.equals(root)).forEach(p -> set.add(root.relativize(p).toString()));
            return set;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "zip", "7z" })
    void testRoundTrip(String format) throws IOException {
        final Path src = Files.createDirectories(tmp.resolve("src"));
        Files.writeString(src.resolve("a.txt"), "alpha");
        Files.createDirectories(src.resolve("dir/sub"));
        Files.createDirectories(src.resolve("dir/empty"));
        Files.write(src.resolve("dir/sub/b.bin"), new byte[] { 0, 1, 2, (byte) 255 });
        Files.createFile(src.resolve("dir/e.txt"));
        final File archive = tmp.resolve("archive." + format).toFile();

        compress(format,
                 archive,
                 src.resolve("a.txt").toFile(),
                 src.resolve("dir").toFile(),
                 src.resolve("missing").toFile());
        final Path out = tmp.resolve("out");
        decompress(format, archive, out.toFile());

        assertEquals(Set.of("a.txt", "dir", "dir/sub", "dir/sub/b.bin", "dir/empty", "dir/e.txt"),
                     tree(out));
        for (final String name : tree(out)) {
            if (Files.isRegularFile(src.resolve(name))) {
                assertArrayEquals(Files.readAllBytes(src.resolve(name)), Files.readAllBytes(out.resolve(name)), name);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "zip", "7z" })
    void testEntryOutsideTargetFolderIsRefused(String format) throws IOException {
        final File archive = tmp.resolve("evil." + format).toFile();
        final byte[] data = "evil".getBytes(StandardCharsets.UTF_8);
        if (format.equals("zip")) {
            try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(archive)) {
                zip.putArchiveEntry(new ZipArchiveEntry("../x"));
                zip.write(data);
                zip.closeArchiveEntry();
            }
        } else {
            try (SevenZOutputFile zip = new SevenZOutputFile(archive)) {
                final SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName("../x");
                zip.putArchiveEntry(entry);
                zip.write(data);
                zip.closeArchiveEntry();
            }
        }
        final Path out = tmp.resolve("out");

        final IOException e = assertThrows(IOException.class, () -> decompress(format, archive, out.toFile()));
        assertEquals("Entry outside of target folder: ../x", e.getMessage());
        assertFalse(Files.exists(tmp.resolve("x")));
    }
}
