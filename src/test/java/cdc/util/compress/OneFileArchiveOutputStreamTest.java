package cdc.util.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.junit.jupiter.api.Test;

/**
 * Tests of OneFileArchiveOutputStream.
 */
class OneFileArchiveOutputStreamTest {
    @Test
    void testZipHoldsOneEntry() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        final OutputStream os = new OneFileArchiveOutputStream(Archiver.ZIP, "data.txt", bytes);
        os.write(data);
        os.close();
        os.close();

        try (ZipArchiveInputStream is = new ZipArchiveInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals("data.txt", is.getNextZipEntry().getName());
            assertArrayEquals(data, is.readAllBytes());
            assertNull(is.getNextZipEntry());
        }
    }

    @Test
    void testSevenZCannotStream() {
        final IOException e = assertThrows(IOException.class,
                                           () -> new OneFileArchiveOutputStream(Archiver.SEVEN_Z,
                                                                                "data.txt",
                                                                                new ByteArrayOutputStream()));
        assertInstanceOf(ArchiveException.class, e.getCause());
    }
}
