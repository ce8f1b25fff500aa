/*
 * Wraps a target stream so that every byte written lands in one named entry of a new archive. The
 * constructor builds the archive stream through ArchiveStreamFactory, stores it as the filtered
 * stream and opens the single entry at once. Writes then pass straight into that entry. close()
 * ends the entry, finishes the archive and closes the underlying stream, in that order.
 */
package cdc.util.compress;

import cdc.util.lang.UnexpectedValueException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * Output stream that writes its content as the single entry of an archive.
 *
 */
public class OneFileArchiveOutputStream extends FilterOutputStream {
    /**
     * Set once close has finished, so a second close() does nothing instead of closing the entry
     * again.
     */
    private boolean closed = false;

    /**
     * Uses the archiver's name as the factory's format name, and rethrows the checked
     * ArchiveException as an IOException so the constructor declares only IOException.
     */
    private static ArchiveOutputStream create(Archiver archiver,
                                              OutputStream os) throws IOException {
        try {
            return new ArchiveStreamFactory().createArchiveOutputStream(archiver.getName(),
                                                                        os);
        } catch (final ArchiveException e) {
            throw new IOException(e);
        }
    }

    public OneFileArchiveOutputStream(Archiver archiver,
                                      String name,
                                      OutputStream os) throws IOException {
        super(create(archiver, os));
        // The archive stream created for super() is held in the inherited field out, so it is cast
        // back to reach the entry API.
        final ArchiveOutputStream aos = (ArchiveOutputStream) out;
        // Only ZIP and SEVEN_Z can be used here; any other archiver constant fails in the
        // constructor.
        switch (archiver) {
        case ZIP:
            aos.putArchiveEntry(new ZipArchiveEntry(name));
            break;
        case SEVEN_Z:

            final SevenZArchiveEntry entry = new SevenZArchiveEntry();

            entry.setName(name);
            aos.putArchiveEntry(entry);
            break;
        default:
            throw new UnexpectedValueException(archiver);
        }
    }

    @Override
    public void close() throws IOException {
        // closeArchiveEntry must come before finish, and finish before the underlying stream is
        // closed. Otherwise the archive is left without its end data.
        if (!closed) {
            ((ArchiveOutputStream) out).closeArchiveEntry();
            ((ArchiveOutputStream) out).finish();
            super.close();
            closed = true;
        }
    }
}
