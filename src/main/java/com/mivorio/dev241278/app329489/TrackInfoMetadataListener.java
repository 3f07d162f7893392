/*
 * Shows loaded TrackMetadata for one AudioItem in radio's track-info dialog: title and description
 * come from the item, artist, album and year from the metadata. The Shoutcast field is always
 * blanked, and an Analytics event labelled MediaMetadata is logged.
 */
package com.mivorio.dev241278.app329489;

final class TrackInfoMetadataListener implements MetadataListener {
    final Radio53422 radio;
    final AudioItem item;

    TrackInfoMetadataListener(Radio53422 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        this.radio.stopRefreshSpinner();
        this.radio.trackInfoTitle = this.item.title;
        // Non-null metadata fields are copied as they are, null values included; null metadata
        // gives the same blank strings as TrackInfoErrorRunnable.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
