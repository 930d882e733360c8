package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.MusicPlayer.MusicPlayerService;
import dev.garsator.music.audioinfo.AudioInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Every MediaPlayer the app creates is recorded here so a test can find the one started with a
     * given source.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Set after Host.reset so that every MediaPlayer built during the test is recorded.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    // Job 26: a tap on a row plays it and the mini-player bar shows it; tapping again pauses, then resumes.
    @Test
    public void tapPlaysAndPauses() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.click(Host.row(base, "Ночной город"));
        // The shadow returned here is reused below, so the later taps must toggle this same player
        // rather than start a new one.
        ShadowMediaPlayer mp = waitPlaying("Ночной город");
        View bar = base.findViewById(R.id.player);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Ночной город", ((TextView) bar.findViewById(R.id.player_title)).getText().toString());
        Host.click(Host.row(base, "Ночной город"));
        // A second tap on the playing row pauses it, and a third resumes the same player.
        Host.waitFor(() -> mp.getState() == ShadowMediaPlayer.State.PAUSED);
        Host.click(Host.row(base, "Ночной город"));
        Host.waitFor(() -> mp.getState() == ShadowMediaPlayer.State.STARTED);
    }

    // Job 27: the full player shows the track, its ID3 cover and size/bitrate; seek, next/prev with wrap, repeat/shuffle.
    @Test
    public void fullPlayerScreen() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.click(Host.row(base, "Ночной город"));
        ShadowMediaPlayer mp = waitPlaying("Ночной город");
        Host.click(base.findViewById(R.id.player));
        // The cover appears only once the tag has been read, so wait for it before checking the
        // texts.
        Host.waitFor(() -> cover(base, "Ночной город") != null);
        assertEquals("Ночной город", text(base, R.id.music_title));
        assertEquals("Северный ветер", text(base, R.id.music_artist));
        // 64 is the width of the cover in the track's tag, the same width audioInfoReadsTag reads.
        assertEquals(64, ((BitmapDrawable) cover(base, "Ночной город").getDrawable()).getBitmap().getWidth());

        SeekBar seek = base.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        // The listener is called by hand to stand for a finger going down before the thumb is
        // moved.
        l.onStartTrackingTouch(seek);
        seek.setProgress(60);
        // while the finger is down, the ticking position leaves the thumb where it is
        Host.idle(100);
        assertEquals(60, seek.getProgress());
        l.onStopTrackingTouch(seek);
        // Progress counts seconds: 60 shows as "1:00" and puts the player at 60000 ms.
        Host.waitFor(() -> "1:00".equals(text(base, R.id.duration_start)));
        assertEquals(60, mp.getCurrentPositionRaw() / 1000);
        assertEquals("0:35", text(base, R.id.duration_end));

        // size and bitrate come with the tag of a track that starts while the screen is open
        Host.click(base.findViewById(R.id.music_next));
        waitPlaying("Silver Lines");
        Host.waitFor(() -> text(base, R.id.music_info).endsWith("kbps"));
        assertEquals("Silver Lines", text(base, R.id.music_title));
        // The expected size is computed from the same bytes the server serves, followed by the
        // bitrate from the tag.
        assertEquals(Helper.size(Host.bytes((String) Host.track(100, "Silver Lines").get("url")).length) + ", 128 kbps", text(base, R.id.music_info));
        Host.click(base.findViewById(R.id.music_prev));
        waitPlaying("Ночной город");
        // A second prev, from Ночной город, wraps round to Quiet Roads.
        Host.click(base.findViewById(R.id.music_prev));
        waitPlaying("Quiet Roads");
        // The title updates after playback starts, so it is waited for.
        Host.waitFor(() -> "Quiet Roads".equals(text(base, R.id.music_title)));

        ImageView replay = base.findViewById(R.id.replay), shuffle = base.findViewById(R.id.shuffle);
        // PorterDuffColorFilter equality compares color and mode, so the assertEquals calls below
        // compare the tint itself.
        PorterDuffColorFilter on = new PorterDuffColorFilter(AppTheme.getInstance().colorPrimaryDark(), PorterDuff.Mode.SRC_ATOP);
        Host.click(replay);
        Host.click(shuffle);
        assertTrue(MusicPlayer.getInstance().isReplay() && MusicPlayer.getInstance().isShuffle());
        assertEquals(on, replay.getDrawable().getColorFilter());
        assertEquals(on, shuffle.getDrawable().getColorFilter());
        Host.click(shuffle);
        // Turning shuffle off clears only its tint, and replay stays on.
        assertTrue(!MusicPlayer.getInstance().isShuffle() && !on.equals(shuffle.getDrawable().getColorFilter()));
    }

    // Job 28: the player service shows the track in its foreground notification (opening the player);
    // an expired url is fetched again through audio.getById; at the end of a track the next one plays;
    // a url that still fails when fetched again is given up after 5 fetches and the next one plays.
    @Test
    public void backgroundPlayback() throws Exception {
        Map<String, Object> t = Host.track(100, "Static Dreams");
        String fresh = (String) t.get("url");
        // The store is changed under its own lock, as is done everywhere else the test writes to
        // it.
        synchronized (Host.server.store) {
            // The list loads with this failing url. The fresh one is put back before the tap, so
            // audio.getById returns a url that plays.
            t.put("url", fresh + "?expired=1");
        }
        Host.signedIn();
        // With nothing playing, the notification's open-player intent leaves the main screen.
        BaseActivity base = Host.launch(new Intent("dev.garsator.blackpla.openplayer"));
        View row = Host.row(base, "Static Dreams");
        assertNull(base.findViewById(R.id.pager));
        // The player closed itself as Back would, so the next Back leaves the app.
        base.onBackPressed();
        assertTrue(base.isFinishing());
        synchronized (Host.server.store) {
            t.put("url", fresh);
        }
        Host.click(row);
        waitPlaying("Static Dreams");

        // Robolectric only records the startService call, so the service is built from that intent
        // by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), started.getComponent().getClassName());
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Static Dreams", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Midnight Radio", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("dev.garsator.blackpla.openplayer", shadowOf(n.contentIntent).getSavedIntent().getAction());

        // 43 sits just before the 45 s that AudioInfo reads for Static Dreams, so the track ends
        // and the next one plays.
        MusicPlayer.getInstance().setDuration(43);
        waitPlaying("Blue Hour");

        // Every attempt on this url throws, so each new fetch fails again until the player gives
        // up and moves to the next track.
        ShadowMediaPlayer.addException(DataSource.toDataSource((String) Host.track(100, "Ветер перемен").get("url")), new IOException("gone"));
        MusicPlayer.getInstance().next();
        waitPlaying("Afterglow");
        assertEquals("Попробуйте позже", ShadowToast.getTextOfLatestToast());
    }

    // Job 29: a ringing phone pauses playback.
    @Test
    public void ringingPauses() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.click(Host.row(base, "Ночной город"));
        ShadowMediaPlayer mp = waitPlaying("Ночной город");
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Host.idle(50);
        // ShadowTelephonyManager notifies only the listeners registered when the state is set, so
        // the broadcast is handled first.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.waitFor(() -> mp.getState() == ShadowMediaPlayer.State.PAUSED);
    }

    // Job 30: another app opens an MP3 file (a name with a space and Cyrillic letters) with the app:
    // it plays and the player shows it.
    @Test
    public void opensAudioFile() throws Exception {
        // The space and the Cyrillic letters check that the file uri is encoded and decoded the
        // same way.
        File f = new File(Files.createTempDirectory("music").toFile(), "Утренняя песня.mp3");
        Files.write(f.toPath(), Host.bytes((String) Host.track(100, "Blue Hour").get("url")));
        String uri = Uri.fromFile(f).toString();
        // ShadowMediaPlayer needs media info for each source. This one lasts 210000 ms with no
        // prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(210000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseActivity base = Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "audio/mpeg"));
        ShadowMediaPlayer mp = Host.await(() -> playing(uri));
        // A local file is titled by its path, and the info text ends in "kbps" once its tag has
        // been read.
        Host.waitFor(() -> f.getPath().equals(text(base, R.id.music_title)) && text(base, R.id.music_info).endsWith("kbps"));
        assertEquals("Music", text(base, R.id.music_artist));
        assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
    }

    // AudioInfo reads title, artist and the cover from the ID3v2 tag, and the duration from the frames;
    // a file cut short inside its tag gives no info.
    @Test
    public void audioInfoReadsTag() throws Exception {
        Map<String, Object> t = Host.track(100, "Static Dreams");
        AudioInfo info = AudioInfo.getAudioInfo((String) t.get("url"), "audio100_1");
        assertEquals("Static Dreams", info.getTitle());
        assertEquals("Midnight Radio", info.getArtist());
        assertEquals(Host.bytes((String) t.get("url")).length, info.getSize());
        assertEquals(64, info.getCover().getWidth());
        // The duration comes from the frames, so it is only checked to within 100 ms.
        assertEquals(45000, info.getDuration(), 100);
        // A url with no readable audio gives null rather than an exception.
        assertEquals(null, AudioInfo.getAudioInfo(Host.server.url("/media/0_0.mp3"), "x"));
        File cut = File.createTempFile("cut", ".mp3");
        // 30 bytes keep the 10-byte ID3v2 header but end inside its frames.
        Files.write(cut.toPath(), Arrays.copyOf(Host.bytes((String) t.get("url")), 30));
        assertNull(AudioInfo.getAudioInfo(cut, "x"));
    }

    // The queue: past the end wraps to the first, repeat plays a track again at its end, move follows
    // the playing track, "play next" queues after it, delete plays the one in its place, shuffle stays in the list.
    @Test
    public void queueMoves() throws Exception {
        Host.signedIn();
        ArrayList<AudioVK> list = new ArrayList<>();
        for (Map<String, Object> t : Host.server.store.audios.get(100)) list.add(audio(t));
        // Starting at index 3, the last of four, lets next wrap to index 0.
        ArrayList<AudioVK> q = new ArrayList<>(list.subList(0, 4));
        MusicPlayer p = MusicPlayer.getInstance();
        p.setPlayer(q, q.get(3));
        waitPlaying(q.get(3).title);
        p.next();
        ShadowMediaPlayer first = waitPlaying(q.get(0).title);

        p.setReplay();
        p.setDuration(94);
        // With replay on, the end of the track starts it again in a new player, so that player
        // differs from first while activeIndex stays 0.
        Host.waitFor(() -> playing(q.get(0).url) != null && playing(q.get(0).url) != first);
        assertEquals(0, p.activeIndex);
        p.setReplay();

        ArrayList<AudioVK> moved = new ArrayList<>(q);
        // [a,b,c,d] becomes [b,c,a,d], so the playing a is now at index 2.
        moved.add(2, moved.remove(0));
        p.move(moved);
        assertEquals(2, p.activeIndex);

        AudioVK extra = list.get(5);
        p.addAudio(extra, p.activeIndex + 1);
        assertEquals(MusicPlayer.STATUS_QUEUE, p.getStatusAudio(extra.getItemId()));
        p.next();
        waitPlaying(extra.title);
        // With extra at index 3 of [b,c,a,extra,d], deleting it plays d, which takes its place,
        // and the size goes back to 4.
        p.delete(extra.getItemId());
        waitPlaying(q.get(3).title);
        assertEquals(4, p.getSize());

        p.setShuffle();
        for (int i = 0; i < 3; i++) {
            p.next();
            // Shuffle only picks indexes inside the four-track queue.
            assertTrue(p.activeIndex >= 0 && p.activeIndex < 4);
            waitPlaying(MusicPlayer.audios.get(p.activeIndex).title);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The player is a singleton, so playback is stopped here to keep it from carrying into the
        // next test.
        MusicPlayer.getInstance().finishPlayer();
        Host.idle(50);
    }

    private static AudioVK audio(Map<String, Object> t) {
        AudioVK a = new AudioVK();
        a.ownerId = (Integer) t.get("owner_id");
        a.id = (Integer) t.get("id");
        a.title = (String) t.get("title");
        a.artist = (String) t.get("artist");
        a.duration = (Integer) t.get("duration");
        a.url = (String) t.get("url");
        return a;
    }

    /** The started player whose source is this url, if any. */
    private ShadowMediaPlayer playing(String url) {
        DataSource ds = DataSource.toDataSource(url);
        // A copy is iterated so that a player created during the loop does not upset it.
        for (ShadowMediaPlayer s : new ArrayList<>(players))
            if (s.getState() == ShadowMediaPlayer.State.STARTED && ds.equals(s.getDataSource())) return s;
        return null;
    }

    private ShadowMediaPlayer waitPlaying(String title) {
        String url = (String) Host.track(100, title).get("url");
        return Host.await(() -> playing(url));
    }

    private static String text(BaseActivity base, int id) {
        TextView v = base.findViewById(id);
        // An empty string instead of an exception lets waits keep polling until the view exists.
        return v == null ? "" : v.getText().toString();
    }

    /** The player's cover page for this title when its cover image is shown (over the texts). */
    private static ImageView cover(BaseActivity base, String title) {
        ViewGroup pager = base.findViewById(R.id.pager);
        // Before the full player opens there is no pager, and null is returned.
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView c = page.findViewById(R.id.cover);
            TextView t = page.findViewById(R.id._title);
            // Several pages can be laid out at once. The title picks the page, and visibility
            // means its cover has loaded.
            if (t != null && title.equals(t.getText().toString()) && c.getVisibility() == View.VISIBLE) return c;
        }
        return null;
    }
}
