package com.mivorio.dev241278.app329489;

/**
 * Passes fetched Shoutcast metadata for one audio item back to the radio screen.
 */
final class ShowTrackInfoCallback implements MetadataFetchTask.Callback {
    final Radio53422 radio;
    final AudioItem item;

    ShowTrackInfoCallback(Radio53422 paramRadio, AudioItem paramAudioItem) {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onMetadataFetched(ShoutcastMetadata paramShoutcastMetadata) {
        this.radio.showTrackInfo(this.item, paramShoutcastMetadata);
    }

    @Override
    public final void onFetchStatus(String paramString, int paramInt) {
        switch (paramInt) {
            default:
                break;
            // Only statuses -1 and -3 keep the fetched text in lastBadHtml; every other code is
            // ignored.
            case -1:
            case -3:
                this.radio.lastBadHtml = paramString;
        }
    }
}
