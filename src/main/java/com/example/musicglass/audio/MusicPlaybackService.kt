/*
 * Runs playback as a foreground service whose media notification mirrors AudioPlayerManager's
 * current song and play state. onCreate registers a low-importance channel. Every onStartCommand
 * first applies any control action to the manager, then rebuilds the notification and posts it
 * again through startForeground. Each control button is a PendingIntent that starts this same
 * service with its action, so a tap comes back through onStartCommand. The notification reads the
 * manager's state only when it is built, so it changes only when the service is started again.
 */
package com.example.musicglass.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import com.example.musicglass.MainActivity

/**
 * Foreground service showing the media notification for [AudioPlayerManager]. Any start action
 * (START and UPDATE from the manager, or a control action from the notification) rebuilds the
 * notification.
 */
class MusicPlaybackService : Service() {
    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to CHANNEL_ID; creating it again
        // with the same id on a later onCreate keeps the existing channel.
        val channel = NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action, such as START or UPDATE, matches no branch and only
        // leads to the rebuild below.
        when (intent?.action) {
            ACTION_PREVIOUS -> AudioPlayerManager.skipPrevious()
            // The toggle reads isPlaying when the tap arrives, so the manager's state decides
            // between pause and resume, not the icon that was shown.
            ACTION_PLAY_PAUSE ->
                if (AudioPlayerManager.isPlaying.value) AudioPlayerManager.pause() else AudioPlayerManager.resume()
            ACTION_NEXT -> AudioPlayerManager.skipNext()
        }
        // Every start, including START and UPDATE sent via startForegroundService, must call
        // startForeground, so the notification is rebuilt for any action.
        val notification = buildNotification()
        // The overload that takes a foreground service type exists only from API 29; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // STOP_FOREGROUND_REMOVE removes the notification along with the foreground state, so its
        // controls do not outlive the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val song = AudioPlayerManager.currentSong.value
        val playing = AudioPlayerManager.isPlaying.value
        // Tapping the notification body opens MainActivity; its request code 0 differs from the
        // control actions' codes 1 to 3.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(song?.title ?: "MusicGlass")
            .setContentText(song?.artist ?: "")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .addAction(controlAction(1, android.R.drawable.ic_media_previous, "上一首", ACTION_PREVIOUS))
            .addAction(
                if (playing) {
                    // The middle button swaps icon and label with the play state read above, but
                    // both forms send ACTION_PLAY_PAUSE.
                    controlAction(2, android.R.drawable.ic_media_pause, "暂停", ACTION_PLAY_PAUSE)
                } else {
                    controlAction(2, android.R.drawable.ic_media_play, "播放", ACTION_PLAY_PAUSE)
                },
            )
            .addAction(controlAction(3, android.R.drawable.ic_media_next, "下一首", ACTION_NEXT))
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(AudioPlayerManager.mediaSessionToken)
                    .setShowActionsInCompactView(0, 1, 2),
            )
            .build()
    }

    /**
     * Builds one notification button whose PendingIntent starts this service explicitly with the
     * given action, so the tap runs onStartCommand.
     */
    private fun controlAction(requestCode: Int, icon: Int, title: String, action: String): Notification.Action {
        val intent = Intent(this, MusicPlaybackService::class.java).setAction(action)
        // Each button has its own request code (1, 2 or 3). FLAG_IMMUTABLE stops the receiver from
        // altering the intent, and FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent
        // instead of making a new one.
        val pendingIntent = PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(Icon.createWithResource(this, icon), title, pendingIntent).build()
    }

    companion object {
        const val CHANNEL_ID = "playback"
        const val NOTIFICATION_ID = 1
        const val ACTION_PREVIOUS = "com.example.musicglass.action.PREVIOUS"
        const val ACTION_PLAY_PAUSE = "com.example.musicglass.action.PLAY_PAUSE"
        const val ACTION_NEXT = "com.example.musicglass.action.NEXT"
    }
}
