/*
 * Listens to media playback in other apps and re-broadcasts it as intents that share one action.
 * On KitKat a RemoteController registered with AudioManager delivers updates. On Lollipop or later
 * a MediaCallback is registered on every active MediaController, and SessionsListener adds it to
 * controllers that become active later. Both paths report play state through broadcastMediaState
 * and artwork through updateArtwork, which saves a PNG on a background task before broadcasting
 * whether the save worked. onCreate registers the listeners and onDestroy unregisters them.
 */
package com.dalredor.launcher.services;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.MediaMetadataEditor;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.widget.Toast;

import com.dalredor.launcher.R;
import com.dalredor.launcher.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RemoteControlService extends NotificationListenerService
        implements RemoteController.OnClientUpdateListener {

    /**
     * Shared with SessionsListener, which reads it on every session change, so it is assigned
     * before that listener is added.
     */
    MediaController.Callback callback;

    private SessionsListener sessionsListener;

    private RemoteController remoteController;


    /**
     * Identifies this service to MediaSessionManager; listing active sessions needs the user to
     * have granted notification access to it.
     */
    private ComponentName componentName;

    private ArtworkWriter artworkTask;

    private Context context;

    /**
     * ArtworkWriter saves into this folder; mkdir creates only this one level.
     */
    private void ensureDataDirectory() {
        File directory = new File(getFilesDir() + "/controller_service");
        if (!directory.exists()) directory.mkdir();
    }

    private void updatePlaybackState(int state) {
        // Paused, stopped and error states are all reported as stopped
        boolean stopped = state == RemoteControlClient.PLAYSTATE_PAUSED
                || state == RemoteControlClient.PLAYSTATE_STOPPED
                || state == RemoteControlClient.PLAYSTATE_ERROR;
        // Every other state, for example buffering, falls through to PLAYING.
        boolean skipping = state == RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS
                || state == RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS;
        PlaybackState playbackState = stopped ? PlaybackState.STOPPED : PlaybackState.PLAYING;
        broadcastMediaState(playbackState, skipping);
    }

    /**
     * Cancels the previous writer so a slower, older task cannot finish after a newer one. A null
     * artwork is reported as no artwork.
     */
    private void updateArtwork(Bitmap artwork) {
        if (artwork != null) {
            if (artworkTask != null) artworkTask.cancel(true);
            artworkTask = new ArtworkWriter(this);
            artworkTask.execute(artwork);
        } else {
            broadcastArtworkUpdated(false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Delegates to NotificationListenerService so the system binding still works.
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        componentName = new ComponentName(this, this.getClass());
        // The RemoteController is built only on KitKat; on later versions it stays null and the
        // session path is used instead.
        if (Utils.isKitKat())
            remoteController = new RemoteController(context, this);
        ensureDataDirectory();
        // When registration fails, a long toast with the allow_notificationListener_title string
        // is shown.
        if (!registerListeners())
            Toast.makeText(context, R.string.allow_notificationListener_title,
                    Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        unregisterListeners();
    }

    /**
     * Client changes are ignored; state and metadata updates carry everything used.
     */
    @Override
    public void onClientChange(boolean clearing) {

    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        updatePlaybackState(state);
    }

    /**
     * Timing, position and speed are ignored, so this overload behaves like the one above.
     */
    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
                                            long currentPosMs, float speed) {
        updatePlaybackState(state);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {

    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        // The null default sends a missing bitmap down the no-artwork branch of updateArtwork.
        Bitmap artwork = metadataEditor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
        updateArtwork(artwork);
    }

    /**
     * Both broadcasts use the same action, so receivers tell them apart by which extra is present.
     * The enum travels as a Serializable extra.
     */
    final void broadcastMediaState(PlaybackState state, boolean skipEnabled) {
        Intent broadcast = new Intent("com.dalredor.intent.action.media_state_updated");
        broadcast.putExtra("com.dalredor.intent.extra.media_state", state);
        sendBroadcast(broadcast);
    }

    private void broadcastArtworkUpdated(boolean enabled) {
        Intent broadcast = new Intent("com.dalredor.intent.action.media_state_updated");
        broadcast.putExtra("com.dalredor.intent.extra.media_art_updated", enabled);
        sendBroadcast(broadcast);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean registerListeners() {
        if (Utils.isKitKat()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The artwork size is configured only after AudioManager accepts the controller, and
            // the result of that registration is returned.
            if (am.registerRemoteController(remoteController)) {
                remoteController.setArtworkConfiguration(1024, 1024);
                return true;
            } else return false;
        } else if (Utils.isLollipopOrLater()) {
            // getActiveSessions and the listener call throw SecurityException without notification
            // access. That is caught and reported as false, after sessionsListener and callback
            // have already been assigned.
            try {
                sessionsListener = new SessionsListener(this);
                callback = new MediaCallback(this);
                MediaSessionManager mediaSessionManager = (MediaSessionManager)
                        getSystemService(Context.MEDIA_SESSION_SERVICE);
                mediaSessionManager.addOnActiveSessionsChangedListener(sessionsListener, componentName);
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(componentName);
                // Sessions that are already active get the callback here, while later ones get it
                // through SessionsListener.
                for (MediaController controller : controllers) {
                    controller.registerCallback(callback);
                    Log.i(RemoteControlService.class.getSimpleName(),
                            "Callback registered on " + controller.toString());
                }
                return true;
            } catch (SecurityException e) {
                Log.e(RemoteControlService.class.getSimpleName(), e.toString());
                return false;
            }
        }
        // Reached on versions where neither branch applies, which leads to the toast in onCreate.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void unregisterListeners() {
        if (Utils.isKitKat()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.unregisterRemoteController(remoteController);
        } else if (Utils.isLollipopOrLater()) {
            MediaSessionManager mediaSessionManager = (MediaSessionManager)
                    getSystemService(Context.MEDIA_SESSION_SERVICE);
            mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            // An equal ComponentName is built here to find the same sessions that registration
            // used.
            List<MediaController> controllers = mediaSessionManager
                    .getActiveSessions(new ComponentName(this,
                            RemoteControlService.class));
            for (MediaController controller : controllers) {
                controller.unregisterCallback(callback);
                Log.i(RemoteControlService.class.getSimpleName(),
                        "Callback unregistered on " + controller.toString());
            }
        }
    }

    /**
     * Only two states are broadcast; skipping is computed separately.
     */
    enum PlaybackState {
        STOPPED, PLAYING
    }

    /**
     * Registers the service's callback on every controller that becomes active. A controller that
     * already has it keeps a single registration.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        private final RemoteControlService service;

        SessionsListener(RemoteControlService service) {
            this.service = service;
        }

        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            // A null list is ignored.
            if (controllers == null) return;
            for (MediaController controller : controllers)
                controller.registerCallback(service.callback);
        }
    }

    /**
     * Session counterpart of the RemoteController callbacks: playback states map as in
     * updatePlaybackState, and the metadata's art (or album art) goes to updateArtwork.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class MediaCallback extends MediaController.Callback {
        private final RemoteControlService service;

        MediaCallback(RemoteControlService service) {
            this.service = service;
        }

        @Override
        public void onPlaybackStateChanged(android.media.session.PlaybackState state) {
            // A null state counts as STATE_NONE, which, unlike the KitKat mapping, is treated as
            // stopped. For example, STATE_BUFFERING is not in either list, so it is broadcast as
            // PLAYING with skipping false.
            int playState = state == null ? android.media.session.PlaybackState.STATE_NONE : state.getState();
            boolean stopped = playState == android.media.session.PlaybackState.STATE_NONE
                    || playState == android.media.session.PlaybackState.STATE_PAUSED
                    || playState == android.media.session.PlaybackState.STATE_STOPPED
                    || playState == android.media.session.PlaybackState.STATE_ERROR;
            boolean skipping = playState == android.media.session.PlaybackState.STATE_SKIPPING_TO_NEXT
                    || playState == android.media.session.PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
            service.broadcastMediaState(stopped ? PlaybackState.STOPPED : PlaybackState.PLAYING, skipping);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // If the metadata is null, or both bitmaps are missing, artwork stays null and a
            // no-artwork broadcast follows.
            Bitmap artwork = null;
            if (metadata != null) {
                artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                if (artwork == null)
                    artwork = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            }
            service.updateArtwork(artwork);
        }
    }

    /**
     * Writes the artwork as a PNG into the controller_service folder of the files directory, then
     * reports whether the file was written.
     */
    static class ArtworkWriter extends AsyncTask<Bitmap, Void, Boolean> {
        private final RemoteControlService service;

        ArtworkWriter(RemoteControlService service) {
            this.service = service;
        }

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            // Every write goes to the same file, so each new artwork overwrites the last.
            File file = new File(service.getFilesDir() + "/controller_service", "artwork.png");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect. The result is whether
                // compress succeeded.
                return params[0].compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // Failing to open the file lands here and is reported as not written.
                return false;
            } finally {
                // Runs on success and failure alike, so the stream is always handed to
                // closeQuietly.
                Utils.closeQuietly(out);
            }
        }

        @Override
        protected void onPostExecute(Boolean written) {
            // AsyncTask skips onPostExecute for a cancelled task, so a writer replaced by
            // updateArtwork sends no broadcast.
            service.broadcastArtworkUpdated(written);
        }
    }
}
