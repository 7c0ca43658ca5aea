package com.ixlerel.dev364091.app614400;

/**
 * The figures of a Shoutcast statistics page. The shared empty() instance stands for "no
 * metadata" and is compared by identity.
 */
public class StreamMetadata {

    /**
     * EMPTY passes through the same constructor, with six "0" figures and an empty title. A real
     * page can carry all zeros too, so callers tell "no metadata" apart only by identity with this
     * instance.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new String[]{"0", "0", "0", "0", "0", "0", ""});

    public final int currentListeners;
    /** Non-zero while the stream is up. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * @param values the page's seven values in their order: current listeners, status, peak,
     *               maximum, unique listeners, bitrate, song title
     * @throws NumberFormatException when one of the six figures is not a number
     */
    StreamMetadata(String[] values) {
        // Needs at least seven entries, or ArrayIndexOutOfBoundsException is thrown. trim() lets
        // spaces sit around the commas, e.g. " 3" gives 3.
        currentListeners = Integer.parseInt(values[0].trim());
        online = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6].trim();
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
