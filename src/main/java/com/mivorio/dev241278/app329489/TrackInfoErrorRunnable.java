/*
 * A Runnable that shows track info made only from the AudioItem. It removes dialog 3, stops the
 * refresh spinner and prepares the dialog. It then sets the title and description from the item,
 * blanks artist, album, year and Shoutcast, updates the view, shows dialog 2 and logs an Analytics
 * event.
 */
package com.mivorio.dev241278.app329489;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio53422 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio53422 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopRefreshSpinner();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
