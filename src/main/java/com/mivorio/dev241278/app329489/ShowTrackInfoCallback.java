/*
 * Passes MetadataFetchTask callbacks for one AudioItem to a Radio53422 instance. Fetched metadata
 * goes with the item to showTrackInfo, and a fetch status only records the page address for the
 * two codes noted below.
 */
package com.mivorio.dev241278.app329489;

final class ShowTrackInfoCallback implements MetadataFetchTask.Callback {
    final Radio53422 radio;
    final AudioItem item;

    ShowTrackInfoCallback(Radio53422 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(ShoutcastMetadata metadata) {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFetchStatus(String uri, int status) {
        switch (status) {
            default:
                break;
            // Only an unreadable or unparseable page keeps its address in lastBadHtml; every other
            // code is ignored.
            case MetadataFetchTask.STATUS_UNREADABLE:
            case MetadataFetchTask.STATUS_UNPARSEABLE:
                this.radio.lastBadHtml = uri;
        }
    }
}
