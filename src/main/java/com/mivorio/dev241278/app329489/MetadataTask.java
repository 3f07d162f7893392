/*
 * Reads a track's tags from an asset file descriptor on a background thread and hands the
 * TrackMetadata to a listener on the main thread, unless the task was cancelled. Only the first
 * descriptor passed to execute is read. A null descriptor, or a retriever that throws a runtime
 * exception, yields TrackMetadata.empty() instead.
 */
package com.mivorio.dev241278.app329489;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor,Void,TrackMetadata> implements CancellableTask {
	
	private MetadataListener listener;

	public MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... fd) {
		return extractMetadata(fd);
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener releases its reference; onPostExecute also checks isCancelled, so
		// a cancelled task never delivers a result.
		listener = null;
	}
	
	@Override
	protected void onPostExecute(final TrackMetadata metadata) {
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(metadata);
		}
	}

	private static TrackMetadata extractMetadata(AssetFileDescriptor... fd) {
		if (fd[0] != null) {
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		    try {
				// The offset and length restrict reading to this asset's slice of the underlying
				// file.
				mmr.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());
				final TrackMetadata meta = readTags(mmr);
				return meta;
	        } catch(IllegalArgumentException e) {
	        	e.printStackTrace();
	        } catch(RuntimeException e) {
	        	e.printStackTrace();
	        } finally {
	        	// Runs after readTags has returned or thrown, so the retriever is released on
	        	// every path once it has been created.
	        	release(mmr);
	        }
		}
		return TrackMetadata.empty();
	}

	/** Builds the metadata from a retriever that has its data source (shared with MetadataLoadTask). */
	static TrackMetadata readTags(MediaMetadataRetriever mmr) {
		// Tag values are passed as raw strings and may be null; the artist falls back to the
		// album-artist tag when the artist tag is null.
		return new TrackMetadata.Builder()
			.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
			.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)!=null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
			.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
			.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
			.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
			.setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
			.build();
	}

	/** release() declares IOException from API 33 on. */
	static void release(MediaMetadataRetriever mmr) {
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
