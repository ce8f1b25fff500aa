package cdc.util.compress;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;

/**
 * Enumeration of archive formats, each with the name that {@link ArchiveStreamFactory} gives it.
 *
 */
public enum Archiver {
    ZIP(ArchiveStreamFactory.ZIP),
    SEVEN_Z(ArchiveStreamFactory.SEVEN_Z);

    private final String name;

    private Archiver(String name) {
        this.name = name;
    }

    /**
     * @return The name of this format for {@link ArchiveStreamFactory}.
     */
    public String getName() {
        return name;
    }
}
