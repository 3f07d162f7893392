/*
 * Holds one snapshot of a server's status figures and the song title. parse builds it from the
 * status page text, and empty stands for the absence of data.
 */
package com.mivorio.dev241278.app329489;

/**
 * The figures a Shoutcast server shows on its status page 7.html.
 */
public final class ShoutcastMetadata {

    /**
     * All figures are zero; it is built once when the class loads and shared by every call to
     * empty().
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * The title is stored as it appears after the sixth comma, without trimming, so leading spaces
     * are kept.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance standing for "no metadata"; callers compare against it by identity. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the body of 7.html: "currentListeners,streamStatus,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle". The song title may contain commas.
     *
     * @return the metadata, or null when the text has fewer fields or a figure is not a number
     */
    static ShoutcastMetadata parse(String body) {
        // The limit of 7 makes the last field take the rest of the text, commas included. For
        // example "12,1,30,100,20,128,A, B" gives fields 0 to 5 as 12,1,30,100,20,128 and field 6
        // as "A, B". Trimming the whole body first removes a trailing line break from the title.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // This also covers a figure too large for an int, since parseInt throws
            // NumberFormatException for it.
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
