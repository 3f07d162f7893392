/*
 * Immutable tag set built through Builder. Each builder field starts as "" and is replaced by
 * whatever a setter passes, null included. build copies the current values, so one builder can go
 * on being changed and built again without affecting earlier results.
 */
package com.mivorio.dev241278.app329489;

/**
 * Tags of one track as read by a MediaMetadataRetriever. A field is null when the track lacks
 * that tag, and "" when it was never set.
 */
public final class TrackMetadata {

    /**
     * Built once when the class loads from a builder with no setters called, and shared by every
     * empty() call.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * The fields are copied here, so later calls on the same builder never change an instance
     * already built.
     */
    private TrackMetadata(Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /** Metadata with every field "", for a track whose tags could not be read. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public static final class Builder {
        /**
         * Fields left unset keep "", which is how an untouched tag differs from one set to null.
         */
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        /**
         * Returns the builder itself so setters can be chained; a null argument is stored as null.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call returns a new instance, even when nothing changed since the previous call.
         */
        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
