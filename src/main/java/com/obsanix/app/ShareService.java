/*
 * Runs as a foreground service that records the device's playing media and game audio and passes
 * raw PCM to the static sink. onStartCommand posts the notification and enters the foreground,
 * then builds a MediaProjection from the "code" and "data" extras. It captures 48 kHz stereo
 * 16-bit audio, excludes this app's own uid, and starts a thread that reads buffers while the
 * static running flag is set. onDestroy clears that flag, stops and releases the recorder, stops
 * the projection and calls stopped() on the sink. When the projection ends on its own, stopSelf()
 * is called and the same teardown runs.
 */
package com.obsanix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Captures the playing audio (AudioPlaybackCapture) as a raw PCM stream and hands it to an
 * in-process Sink.
 */
public class ShareService extends Service {
  /**
   * pcm() receives a reused buffer and its valid byte count, so the data is valid only during the
   * call.
   */
  public interface Sink { void pcm(byte[] d, int n); void stopped(); }
  /**
   * Volatile so that a sink replaced by the plugin is seen by the reader thread on its next
   * buffer.
   */
  public static volatile Sink sink;          // set by MusicPlugin just before starting the service
  /**
   * Static, so a second start command finds a capture already under way and does not build another
   * recorder.
   */
  private static volatile boolean running;
  private MediaProjection projection;
  private AudioRecord rec;
  private Thread th;

  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * running is cleared first so the loop ends, stop() releases a blocked read, and join() waits
   * for the thread before release(), so the thread never reads a released recorder.
   */
  @Override public void onDestroy() { running = false; try { if (rec != null) { rec.stop(); if (th != null) th.join(); rec.release(); } } catch (Exception ignored) {} try { if (projection != null) projection.stop(); } catch (Exception ignored) {} Sink s = sink; if (s != null) s.stopped(); super.onDestroy(); }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an API level below 29 ends the service at once.
    if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { stopSelf(); return START_NOT_STICKY; }
    try {
      // Foreground-service notification, required while capturing (low importance, no sound).
      StartupHooks.run();
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
        new NotificationChannel("vyba_share", "Sonora music sharing", NotificationManager.IMPORTANCE_LOW));
      ForegroundHooks.run();
      android.app.Notification note = NotificationBuilderFactory.createBuilder(this, "vyba_share")
        .setContentTitle("Sonora is sharing your music")
        .setSmallIcon(android.R.drawable.ic_media_play).build();
      // Entering the foreground with the media-projection type comes before getMediaProjection,
      // which needs this service already in the foreground.
      startForeground(77, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      // A share that is already running goes on capturing, for the sink that MusicPlugin set last.
      if (running) return START_NOT_STICKY;
      // A bad code or missing data makes the projection calls throw, and the catch then stops the
      // service.
      int code = intent.getIntExtra("code", 0);
      Intent data = intent.getParcelableExtra("data");
      MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      projection = mpm.getMediaProjection(code, data);
      projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { stopSelf(); } }, null);
      CaptureHooks.run();
      AudioPlaybackCaptureConfiguration cfg = PlaybackCaptureBuilderFactory.createBuilder(projection)
        .addMatchingUsage(android.media.AudioAttributes.USAGE_MEDIA)
        .addMatchingUsage(android.media.AudioAttributes.USAGE_GAME)
        .excludeUid(android.os.Process.myUid()).build();  // leave this app's own audio out of the share
      // 48000 samples × 2 channels × 2 bytes is 192000 bytes per second, so 38400 bytes is one
      // fifth of that.
      rec = new AudioRecord.Builder()
        .setAudioFormat(new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(48000)
          .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
        .setAudioPlaybackCaptureConfig(cfg)
        .setBufferSizeInBytes(38400)   // 0.2 s of 48 kHz stereo 16-bit
        .build();
      // running turns true only after recording starts, so the loop never reads an unstarted
      // recorder.
      rec.startRecording(); running = true;
      // Each read is up to 3840 bytes, which is 960 four-byte frames or 20 ms at 48 kHz; the sink
      // is copied into a local once so the null check and the call use the same object.
      th = new Thread(() -> { byte[] buf = new byte[16*240]; while (running) { int n = rec.read(buf, 0, buf.length); Sink s = sink; if (n > 0 && s != null) s.pcm(buf, n); } });
      th.start();
    } catch (Exception e) { stopSelf(); }
    return START_NOT_STICKY;
  }
}
