/*
 * Turns a stats page body into a record: markup is stripped, the text is split into at most seven
 * comma fields, the first six become integers and the last is the song title. A body that does not
 * fit gives null. The shared EMPTY instance has zero counts and an empty title.
 */
package com.mivorio.dev385961.app374169;

/**
 * A SHOUTcast server's stream statistics, as its 7.html page gives them.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** Stands for "no statistics"; compared by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page body: its text is "current listeners,stream status,peak listeners,max
     * listeners,unique listeners,bitrate,song title", where the title may itself hold commas.
     * Returns null when the body is not such a page.
     */
    static StreamMetadata parse(String body) {
        // Example: "<body>3,1,9,100,2,128,Artist - Song, Live</body>" loses its tags and splits
        // into seven fields. The limit of seven keeps "Artist - Song, Live" whole as the title.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            // A field that is empty or not an integer, such as "1a", ends the parse with null
            // rather than a partial record.
            return null;
        }
    }
}
