package com.obsanix.app;

import static com.obsanix.app.Page.data;
import static com.obsanix.app.Page.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

    /** The system's side of a granted capture consent: a projection token that may capture audio. */
    private static Intent consent() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[] {IMediaProjection.class}, (p, m, args) ->
                m.getName().equals("asBinder") ? token : m.getReturnType() == boolean.class ? (Object) true : null);
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The system's audio service, which Robolectric lacks, registers the capture's audio policy. */
    private static void audioServiceRegistersPolicies() {
        Object audio = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(
            IAudioService.class.getClassLoader(), new Class<?>[] {IAudioService.class},
            (p, m, args) -> m.getName().equals("registerAudioPolicy") ? "capture" : m.invoke(audio, args)));
    }

    @After
    public void restoreAudio() {
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void sharingSendsThePlayingAudioToThePageUntilStopped() throws Exception {
        Page page = Page.start();
        String pcm = page.send("VybaMusic", "addListener", "{\"eventName\":\"pcm\"}");
        String stopped = page.send("VybaMusic", "addListener", "{\"eventName\":\"stopped\"}");

        String call = page.send("VybaMusic", "startShare", "{}");
        page.settle();
        ShadowActivity activity = shadowOf(page.activity);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("DENIED", error(page.reply(call)).getString("message"));

        call = page.send("VybaMusic", "startShare", "{}");
        page.settle();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        data(page.reply(call));

        byte[] sound = new byte[3840 * 3];
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at = 0;
            @Override public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                int n = Math.min(len, sound.length - at);
                System.arraycopy(sound, at, buf, off, n);
                at += n;
                return n;
            }
        });
        audioServiceRegistersPolicies();
        Intent started = shadowOf(page.activity.getApplication()).getNextStartedService();
        ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("vyba_share", note.getChannelId());

        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int i = 0; i < 500 && got.size() < sound.length; i++) {
            Thread.sleep(10);
            page.settle();
            got.reset();
            for (JSONObject e : page.replies(pcm)) got.write(Base64.decode(data(e).getString("d"), 0));
        }
        assertArrayEquals(sound, got.toByteArray());

        // Sharing again while the share runs leaves no recorder running after the stop.
        AudioRecord first = ReflectionHelpers.getField(service.get(), "rec");
        call = page.send("VybaMusic", "startShare", "{}");
        page.settle();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        data(page.reply(call));
        service.withIntent(shadowOf(page.activity.getApplication()).getNextStartedService()).startCommand(0, 2);

        data(page.call("VybaMusic", "stopShare", "{}"));
        assertEquals(ShareService.class.getName(), shadowOf(page.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        page.settle();
        assertEquals(1, page.replies(stopped).size());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, first.getRecordingState());
    }
}
