/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type, and checks that external storage is mounted. openAudio picks a stream,
 * and the method builds the media store values. By platform level it then hands them to
 * insertAndWrite or copyAndInsert, with directoryFor choosing the folder. Only when an entry uri
 * comes back is it made the default and RINGTONE_SET sent. Every failure sends exactly one ERROR
 * broadcast and returns, so each request ends in one broadcast.
 */
package com.mivorio.dev241278.app329489;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes an AudioItem the default ringtone, notification or alarm sound: copies its audio (a
 * bundled asset or a local file) into the public Ringtones, Notifications or Alarms folder as a
 * media store entry of that kind of sound and sets it as the default. Answers with a
 * RINGTONE_SET broadcast, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241278.app329489.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241278.app329489.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241278.app329489.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Unlike the action strings, the error extra carries no class name, so receivers read it under
     * this shorter key.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241278.app329489.extra.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev241278.app329489.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev241278.app329489.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The check comes before the audio is opened, so nothing is read or written when storage
        // is unavailable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.ringtone_error_no_storage));
            return;
        }
        Uri uri;
        // Try-with-resources closes the stream on every exit, including the early returns; a null
        // resource is allowed and is simply not closed.
        try (InputStream in = openAudio(item, folder)) {
            if (in == null) {
                sendError(getString(R.string.ringtone_error_no_audio));
                return;
            }
            // For an asset, the uri is a path relative to the folder; for a file, the uri's path
            // is used. Either way only the last segment is kept, e.g. "sounds/bell.ogg" gives
            // "bell.ogg", which becomes both the stored file name and the fallback title.
            String name = new File(item.isAsset() ? item.uri : Uri.parse(item.uri).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Each flag is true only for its own type constant, so for the three known types
            // exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Q is Android 10, from which the DATA path route is no longer taken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = insertAndWrite(in, name, directoryFor(type), values);
            } else {
                uri = copyAndInsert(in, name, directoryFor(type), values);
            }
        } catch (IOException e) {
            // This catches failures to open the asset or file, to copy the bytes and to write
            // through the media store uri, and puts the exception text into the message.
            sendError(getString(R.string.ringtone_error_copy, e.getMessage()));
            return;
        }
        // Null here means the media store insert returned no row.
        if (uri == null) {
            sendError(getString(R.string.ringtone_error_media_store));
            return;
        }
        // The default is changed only after the entry exists and its audio has been fully written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent done = new Intent(BROADCAST_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /**
     * An asset item is read from the playlist's asset folder, a file item from its path or file
     * uri; anything else (a remote address) has no audio here, which gives null.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // A null item or uri leads the caller to the no-audio error rather than to an exception.
        if (item == null || item.uri == null) {
            return null;
        }
        if (item.isAsset()) {
            // The asset path is the playlist folder and the item's relative uri joined by "/".
            return getAssets().open(folder + "/" + item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        // Only a FILE item whose uri has no scheme or the file scheme is opened; content, http and
        // other schemes fall through to null.
        if (item.type == AudioItem.Type.FILE && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
            return new FileInputStream(uri.getPath());
        }
        return null;
    }

    /**
     * Any type other than notification or alarm, including an unknown value, goes to the Ringtones
     * folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Before Android 10: the audio is copied into the public folder and the file is registered in
     * the media store by its path.
     */
    private Uri copyAndInsert(InputStream in, String name, String directory, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; a folder that cannot be created shows up as an
        // IOException from FileOutputStream and is reported by the caller.
        dir.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File dest = new File(dir, name);
        try (OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
        // getContentUriForPath picks the media table from the file's path, and the row points at
        // the copied file through DATA.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()), values);
    }

    /**
     * Android 10 and later refuse a path (DATA) from the app: the media store creates the file in
     * the public folder and the audio is written through its uri.
     */
    private Uri insertAndWrite(InputStream in, String name, String directory, ContentValues values) throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // RELATIVE_PATH gets a trailing slash, e.g. "Ringtones/", and DISPLAY_NAME supplies the
        // file name inside it.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException e) {
                // No sound entry without its audio.
                getContentResolver().delete(uri, null, null);
                // The exception is rethrown after the row is deleted, so the caller still sends
                // the copy error.
                throw e;
            }
        }
        // A null uri from insert is passed back as is; onHandleIntent turns it into the media
        // store error.
        return uri;
    }

    /**
     * Reads into an 8192-byte buffer until read returns -1 and writes only the n bytes read each
     * time. Neither stream is closed here; the callers' try blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Like the success broadcast, this carries CATEGORY_DEFAULT, so a receiving filter has to list
     * that category to match.
     */
    private void sendError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
