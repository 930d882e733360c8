/*
 * Robolectric tests drive the app's download and settings features end to end against the server
 * behind Host, then check saved files, database rows, notifications, toasts and dialogs. Tracks
 * reach DownloadServiceOld through start, which builds the service once per test and hands every
 * later intent to the same instance with a rising start id. Pickers started for a result are built
 * by hand from the recorded intent, and their results are passed back in order. Some tracks get a
 * local one-request socket server that stalls, trickles or drops its body, so active, queued,
 * stopped and retried downloads can be seen mid-transfer.
 */
package dev.garsator.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.DirectoryChooser.DirectoryPicker;
import dev.garsator.music.Fragments.MainFragment;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Built by start on a test's first command and reused for the rest of that test; JUnit makes a
     * new instance of this class per test, so each test begins with null.
     */
    private DownloadServiceOld service;
    /**
     * Pre-incremented in start, so the first command gets id 1, the next 2, and so on.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    // Job 31: the row's download icon sends the track to the service, which saves
    // "Artist - Title_<id>.mp3" with the server's bytes, notifies, and the track shows in Saved.
    @Test
    public void rowIconDownloadsTrackIntoFolderAndSaved() throws Exception {
        // Storage access is granted up front because the service writes the file into the download
        // folder.
        Host.grantStorage();
        BaseActivity base = Host.signedIn();
        Host.waitFor(() -> Host.texts(base).contains("Ночной город"));
        // In Robolectric the click only records a startService intent; start then delivers that
        // same intent to the service.
        Host.click(Host.row(base, "Ночной город").findViewById(R.id.download));
        start(sentToService());
        // Rebuilt from the store's record so its id and url are the ones the service was sent.
        AudioVK a = audio(100, "Ночной город");
        File file = new File(AppSettings.getInstance().getFolder(), "Северный ветер - Ночной город_" + a.id + ".mp3");
        List<String> seen = new ArrayList<>();
        // List.add always returns true, so the loop ends only on the saved-file lookup, while seen
        // keeps every progress text read on the way.
        Host.waitFor(() -> seen.add(progressText()) && Application.getFile(a.getItemId()) != null);
        assertTrue(seen.contains("Начинаю загрузку"));
        // The saved file must hold exactly the bytes the server serves for that url.
        assertArrayEquals(Host.bytes(a.url), Files.readAllBytes(file.toPath()));

        Host.drawer(base, "Сохранённые");
        // The saved list must show the downloaded track and not one that was never saved, with a
        // size label equal to Helper.size of the file on disk.
        Host.waitFor(() -> Host.texts(base).contains("Ночной город") && !Host.texts(base).contains("Silver Lines"));
        assertTrue(Host.texts(base).contains(Helper.size(file.length())));
    }

    // Job 32: of 3 queued tracks the first (on a slow line) is stopped and the next starts; a
    // removed queued one never downloads; a saved file is deleted with its DB row, and deleting it
    // again says "Файл уже удален"; a stop command with no track ends the active transfer.
    @Test
    public void stopRemoveAndDeleteDownloads() throws Exception {
        Host.grantStorage();
        Host.signedIn();
        AudioVK a = audio(100, "Ночной город"), b = audio(100, "Silver Lines"), c = audio(100, "Harbor Lights");
        // Counted down by the slow server once it has read a's request, which proves a is on the
        // wire.
        CountDownLatch asked = new CountDownLatch(1);
        // Only a stalls: 10000 bytes, then a trickle, keeping it active long enough for b and c to
        // wait in the queue.
        a.url = slowServer(Host.bytes(a.url), 10000, false, asked);
        // queue waits for each track's status to change, so they enter in the order a, b, c.
        for (AudioVK x : new AudioVK[]{a, b, c}) queue(x);
        Host.waitFor(() -> asked.getCount() == 0);
        assertEquals(DownloadServiceOld.STATUS_ACTIVE, DownloadServiceOld.isStatus(a.getItemId()));
        assertEquals(DownloadServiceOld.STATUS_QUEUE, DownloadServiceOld.isStatus(c.getItemId()));
        // c is removed before a is stopped, so when the service moves on the next queued entry can
        // only be b.
        start(new Intent(Application.applicationContext, DownloadServiceOld.class).putExtra("audio", c.toString()).putExtra("remove", true));
        start(new Intent(Application.applicationContext, DownloadServiceOld.class).putExtra("audio", a.toString()).putExtra("stop", true));
        Host.waitFor(() -> DownloadServiceOld.isStatus(b.getItemId()) == DownloadServiceOld.STATUS_ACTIVE);
        // The removed track goes back to not active and its file is never created.
        assertEquals(DownloadServiceOld.STATUS_NOT_ACTIVE, DownloadServiceOld.isStatus(c.getItemId()));
        Host.waitFor(() -> DownloadServiceOld.isStatus(b.getItemId()) == DownloadServiceOld.STATUS_SAVE);
        // The pause lets b's run finish; then the service's file list is empty and the stopped a
        // left no record.
        Host.idle(1500);
        assertTrue(DownloadServiceOld.getFiles().isEmpty());
        assertNull(Application.getFile(a.getItemId()));
        assertFalse(new File(AppSettings.getInstance().getFolder(), c.getFileName()).exists());

        AudioVK file = Application.getFile(b.getItemId());
        // deleteFile must remove both the file on disk and its row in the files table, which
        // fileRows counts directly.
        APIGet.getInstance().deleteFile(file);
        Host.waitFor(() -> fileRows(b) == 0);
        Host.idle(500); // the queued clean-up also deletes by path before it ends
        assertFalse(new File(file.file).exists());
        assertNull(Application.getFile(b.getItemId()));

        // Re-adding the record after the file is gone means the next delete finds a row but no
        // file, so it shows "Файл уже удален" and still drops the row.
        APIGet.getInstance().addFile(file);
        Host.waitFor(() -> fileRows(b) == 1);
        APIGet.getInstance().deleteFile(file);
        assertEquals("Файл уже удален", ShadowToast.getTextOfLatestToast());
        assertEquals(0, fileRows(b));

        AudioVK d = audio(100, "Open Sea");
        CountDownLatch went = new CountDownLatch(1);
        // d stalls after 10000 bytes, keeping a transfer active with its progress notification
        // showing.
        d.url = slowServer(Host.bytes(d.url), 10000, false, went);
        queue(d);
        Host.waitFor(() -> went.getCount() == 0 && progressText() != null);
        // No audio extra: the stop must end the active transfer, clearing notification 1 and
        // saving nothing.
        start(new Intent(Application.applicationContext, DownloadServiceOld.class).putExtra("stop", true));
        Host.waitFor(() -> progressText() == null);
        assertNull(Application.getFile(d.getItemId()));
    }

    // Job 33: without permission the "Папка" row asks for it; with it, a candidate opens
    // DirectoryPicker, which goes into a subfolder and "Выбрать" returns it; the row shows it and
    // a download from the track menu ("Скачать") lands there.
    @Test
    public void folderPickedInDirectoryPickerTakesDownloads() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.drawer(base, "Настройки");
        // The folder row sits below the first screen of the settings list.
        scroll(base);
        assertTrue(Host.texts(base).contains("Нет доступа"));
        // Without the grant the click only requests WRITE_EXTERNAL_STORAGE.
        Host.click(Host.find(base, "Папка для загрузки"));
        assertTrue(java.util.Arrays.asList(shadowOf(base).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        Host.grantStorage();
        Host.click(Host.find(base, "Папка для загрузки"));
        Host.waitFor(() -> dialogTitled("Выбор папки") != null);
        AlertDialog folders = dialogTitled("Выбор папки");
        // A Music folder is made under the first candidate root before it is picked, so the picker
        // has a subfolder to enter.
        File music = new File(shadowOf(folders).getItems()[0].toString(), "Music");
        assertTrue(music.mkdirs());
        shadowOf(folders).clickOnItem(0);

        // Robolectric records startActivityForResult instead of launching it; the recorded intent
        // is used to build DirectoryPicker.
        ShadowActivity.IntentForResult top = shadowOf(base).getNextStartedActivityForResult();
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, top.intent).setup().get();
        ListView lv = picker.getListView();
        int pos = java.util.Arrays.asList(names(lv)).indexOf("Music");
        // Clicking the Music entry starts a nested picker for that folder, again recorded rather
        // than launched.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ShadowActivity.IntentForResult sub = shadowOf(picker).getNextStartedActivityForResult();
        DirectoryPicker inner = Robolectric.buildActivity(DirectoryPicker.class, sub.intent).setup().get();
        Host.click(Host.find(inner, "Выбрать 'Music'"));
        // Results unwind innermost first: the inner picker's result goes to the outer picker,
        // whose own result then goes back to the settings screen.
        shadowOf(picker).receiveResult(sub.intent, shadowOf(inner).getResultCode(), shadowOf(inner).getResultIntent());
        shadowOf(base).receiveResult(top.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.idle(100);
        scroll(base);
        assertTrue(Host.texts(base).contains(music.getAbsolutePath()));

        Host.drawer(base, "Мои аудиозаписи");
        Host.waitFor(() -> Host.texts(base).contains("Silver Lines"));
        // A long press opens the track menu; item 1 is the download entry, whose intent start then
        // delivers.
        Host.row(base, "Silver Lines").performLongClick();
        Host.idle(50);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        start(sentToService());
        AudioVK b = audio(100, "Silver Lines");
        long size = Host.bytes(b.url).length;
        Host.waitFor(() -> Application.getFile(b.getItemId()) != null);
        // The full body must land in the picked Music folder, not the previous default.
        assertEquals(size, new File(music, b.getFileName()).length());
    }

    // Job 34: settings row 0 shows the hex colour and opens ColorsActivity; picking the red
    // swatch comes back as 666 and the toolbar turns red.
    @Test
    public void themeColourPickedRecoloursToolbar() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.drawer(base, "Настройки");
        // The row prints the primary colour as six hex digits; masking with 0xFFFFFF drops alpha,
        // so 0xFFF44336 prints "#F44336".
        assertTrue(Host.texts(base).contains(String.format("#%06X", 0xFFFFFF & AppTheme.getInstance().colorPrimary())));
        Host.click(Host.find(base, "Цвет приложения"));
        ShadowActivity.IntentForResult req = shadowOf(base).getNextStartedActivityForResult();
        // The request code must be PICK_COLOR for the result to be routed back to the colour
        // setting.
        assertEquals(ColorsActivity.PICK_COLOR, req.requestCode);
        ColorsActivity colors = Robolectric.buildActivity(ColorsActivity.class, req.intent).setup().get();
        ListView lv = colors.getListView();
        assertEquals(11, lv.getAdapter().getCount());
        // Position 9 of the 11 swatches is the red one, as the toolbar and text checks below
        // confirm.
        lv.performItemClick(lv.getAdapter().getView(9, null, lv), 9, 0);
        shadowOf(base).receiveResult(req.intent, shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());
        Host.idle(100);
        int red = Color.parseColor("#F44336");
        // The toolbar background must be a ColorDrawable carrying exactly #F44336.
        assertEquals(red, ((ColorDrawable) base.findViewById(R.id.mainToolBar).getBackground()).getColor());
        assertTrue(Host.texts(base).contains("#F44336"));
    }

    // Job 35: row 1 turns on size and bitrate, which the rows then fill from the server's
    // Content-Length; row 3 on the white background says it cannot pick a text colour.
    @Test
    public void sizeBitrateToggleAndTextColourOnWhite() throws Exception {
        // The first row's track answers with its size only once released.
        CountDownLatch release = new CountDownLatch(1), served = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below for the track url.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request blocks until release, then declares and sends 7777 zero bytes and counts
        // down served, so the size reaches the app only when the test allows it.
        slow.createContext("/", ex -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, 7777);
            ex.getResponseBody().write(new byte[7777]);
            ex.close();
            served.countDown();
        });
        slow.start();
        // The extra track is added to owner 100 in the shared store and pointed at the blocking
        // server.
        Map<String, Object> t = Host.server.store.addTrack(100, "Slow Band", "Slow Song", 100);
        t.put("url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/s.mp3");
        try {
            // The finally unblocks any waiting handler before stop(0), and removes the added track
            // under the store's lock so later tests see the original list.
            sizeBitrateToggle(release, served);
        } finally {
            release.countDown();
            slow.stop(0);
            synchronized (Host.server.store) {
                Host.server.store.audios.get(100).remove(t);
            }
        }
    }

    /**
     * Holds the assertions so the caller can always clean up; release and served let it choose
     * when the slow track's size arrives and know when it has been sent.
     */
    private void sizeBitrateToggle(CountDownLatch release, CountDownLatch served) throws Exception {
        BaseActivity base = Host.signedIn();
        Host.drawer(base, "Настройки");
        Host.click(Host.find(base, "Показ битрейта и размера"));
        assertEquals("Теперь битрейт показываются", ShadowToast.getTextOfLatestToast());
        // The row's value now reads "Да".
        assertTrue(Host.texts(base).contains("Да"));
        Host.click(Host.find(base, "Цвет текста"));
        // With a white background the text colour row refuses with a toast instead of opening a
        // picker.
        assertEquals("Нельзя выбрать цвет текста с белым фоном", ShadowToast.getTextOfLatestToast());

        Host.drawer(base, "Мои аудиозаписи");
        AudioVK a = audio(100, "Silver Lines");
        long size = Host.bytes(a.url).length;
        // Both labels come from the body length: Helper.size(bytes) and Helper.bitrate(duration,
        // bytes) followed by " kbps".
        Host.waitFor(() -> Host.texts(Host.row(base, "Silver Lines")).containsAll(java.util.Arrays.asList(
                Helper.size(size), Helper.bitrate(a.duration, size) + " kbps")));
        // A search puts Silver Lines in the first row: the first track's size, coming later, stays out.
        View first = Host.row(base, "Slow Song");
        ((RecyclerListView) base.findViewById(R.id.mainList)).search("Silver", false);
        // first is the view that showed Slow Song; after the search it is rebound to Silver Lines
        // and must show that track's size.
        Host.waitFor(() -> Host.texts(first).contains(Helper.size(size)));
        // Only now does the slow server answer; once it has sent its 7777 bytes and the UI idles,
        // the reused view must still show Silver Lines' size, not the late one.
        release.countDown();
        served.await();
        Host.idle(300);
        assertTrue(Host.texts(first).contains(Helper.size(size)));
    }

    // Job 36: setDownloader hands a row download to the system DownloadManager; setNewPlayer
    // switches the engine, which stops the one playing; showLogs sends a log group to
    // execute.sendLog and clears it, so sending it again says "Нету логов для отправки".
    @Test
    public void advancedDownloaderPlayerAndLogs() throws Exception {
        Host.grantStorage();
        BaseActivity base = Host.signedIn();
        Host.waitFor(() -> Host.texts(base).contains("Ночной город"));
        // Switches row downloads to the system DownloadManager.
        AppSettings.getInstance().setDownloader();
        Host.click(Host.row(base, "Ночной город").findViewById(R.id.download));
        // No service intent may be recorded once DownloadManager takes the download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        DownloadManager dm = (DownloadManager) base.getSystemService(Context.DOWNLOAD_SERVICE);
        // Helper.downloades maps a DownloadManager id to its track; the first entry is read for
        // both.
        AudioVK a = Helper.downloades.values().iterator().next();
        long id = Helper.downloades.keySet().iterator().next();
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        assertEquals(Host.track(100, "Ночной город").get("url"), shadowOf(req).getUri().toString());
        // Android's part: the system downloader writes the file and reports its completion
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), a.getFileName());
        assertTrue(f.getParentFile().mkdirs() || f.getParentFile().isDirectory());
        Files.write(f.toPath(), Host.bytes(a.url));
        // Marking the request successful makes a query for this id report success when the
        // completion broadcast is handled.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        base.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.waitFor(() -> Application.getFile(a.getItemId()) != null);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, to watch their states.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        Host.click(Host.row(base, "Silver Lines"));
        Host.waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        AppSettings.getInstance().setNewPlayer();
        // Switching the engine must leave no player started, clear MusicPlayer.activeAudio and
        // hide the player bar.
        Host.waitFor(() -> players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        assertNull(MusicPlayer.activeAudio);
        assertEquals(View.GONE, base.findViewById(R.id.player).getVisibility());

        // Adds an entry under DownloadServiceOld.LOG so the log list has a group to send.
        AppLog.addLog(DownloadServiceOld.LOG, "download", "code = 5");
        MainFragment main = showLogs(base);
        shadowOf(dialogTitled("Список логов")).clickOnItem(0);
        Host.waitFor(() -> "Мы получили Ваши логи.".equals(ShadowToast.getTextOfLatestToast()));
        // the sent group is deleted and the screens are rebuilt
        Host.waitFor(() -> mainFragment(base) != main);
        synchronized (Host.server.store) {
            // The store's last log must carry the entry as "download : code = 5".
            assertTrue(Host.server.store.logs.get(Host.server.store.logs.size() - 1).contains("download : code = 5"));
        }
        // The sent group was deleted, so sending item 0 again only gives the "Нету логов для
        // отправки" toast.
        showLogs(base);
        shadowOf(dialogTitled("Список логов")).clickOnItem(0);
        assertEquals("Нету логов для отправки", ShadowToast.getTextOfLatestToast());
    }

    // DownloadServiceOld error paths: an empty url raises errorVK and gives up with a "Попробуйте
    // позже" notification; a 404 url, and a connection dropped mid-file, get a fresh link through
    // audio.getById ("ВКонтакте лагает") and the file is then saved whole. A write that fails for
    // lack of space ends its download ("На устройстве мало памяти.") and the next one still starts;
    // a slow line that goes offline for a moment loses no bytes.
    @Test
    public void downloadErrorPaths() throws Exception {
        Host.grantStorage();
        Host.signedIn();
        AudioVK empty = audio(100, "Harbor Lights"), expired = audio(100, "Пристань"), dropped = audio(100, "Blue Hour");
        // An empty url is the case that must raise the removal dialog and give up.
        empty.url = "";
        // A path on the server that answers 404, which sends the service to audio.getById for a
        // new link.
        expired.url = Host.server.url("/media/100_1.mp3");
        // drop is true: 100000 bytes, then a reset connection.
        dropped.url = slowServer(Host.bytes(dropped.url), 100000, true, new CountDownLatch(1));
        for (AudioVK x : new AudioVK[]{empty, expired, dropped}) queue(x);
        // Both the dialog and the "Попробуйте позже" notification must appear for the empty-url
        // track.
        Host.waitFor(() -> dialogTitled("Аудиозапись изъята") != null && notificationTitles().contains("Попробуйте позже"));
        dialogTitled("Аудиозапись изъята").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(Application.getFile(empty.getItemId()));

        for (AudioVK x : new AudioVK[]{expired, dropped}) {
            Host.waitFor(() -> Application.getFile(x.getItemId()) != null);
            // The store's current url is the one getById returned, so the saved record must carry
            // it and the file must match its whole body; a half-written file from the drop would
            // fail the byte check.
            String url = audio(100, x.title).url;
            assertEquals(url, Application.getFile(x.getItemId()).url);
            assertArrayEquals(Host.bytes(url), Files.readAllBytes(new File(Application.getFile(x.getItemId()).file).toPath()));
        }
        dialogTitled("ВКонтакте лагает").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String folder = AppSettings.getInstance().getFolder();
        Robolectric.setupContentProvider(Docs.class, "docs");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Uri.parse("content://docs/doc"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("write failed: ENOSPC (No space left on device)");
            }
        });
        AppSettings.getInstance().setFolder("content://docs/tree/music");
        AudioVK full = audio(100, "Afterglow"), offline = audio(100, "Open Sea");
        queue(full);
        Host.waitFor(() -> notificationTitles().contains("На устройстве мало памяти."));
        // The normal folder is restored so the next track can be written.
        AppSettings.getInstance().setFolder(folder);
        // copyOf pads with zeros or truncates to exactly 5000 bytes; cut at 1000, the rest arrives
        // after 500 ms in four chunks 50 ms apart.
        byte[] body = Arrays.copyOf(Host.bytes(offline.url), 5000);
        CountDownLatch asked = new CountDownLatch(1);
        offline.url = slowServer(body, 1000, false, asked);
        // The service is told the device is offline while the transfer is underway, then back
        // online after 300 ms.
        API.getInstance().isInternet = false;
        queue(offline);
        Host.waitFor(() -> asked.getCount() == 0);
        Host.idle(300);
        API.getInstance().isInternet = true;
        Host.waitFor(() -> Application.getFile(offline.getItemId()) != null);
        // All 5000 bytes must be saved despite the offline spell, while the failed Afterglow left
        // no record.
        assertArrayEquals(body, Files.readAllBytes(new File(Application.getFile(offline.getItemId()).file).toPath()));
        assertNull(Application.getFile(full.getItemId()));
    }

    /** A document folder whose provider makes every new file content://docs/doc. */
    public static class Docs extends Host.Provider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // method, arg and extras are ignored: every call returns the same uri, so each created
            // file maps to the one failing document.
            Bundle b = new Bundle();
            b.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://docs/doc"));
            return b;
        }
    }

    // ---- helpers ----

    /** The intent the app last sent with startService, checked to be for DownloadServiceOld. */
    private static Intent sentToService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent must target DownloadServiceOld, not some other started service.
        assertEquals(DownloadServiceOld.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Delivers a start command as Android would: the service is created once, then each intent goes to onStartCommand. */
    private void start(Intent intent) {
        if (service == null) {
            // Only create runs here; every command, the first included, goes through
            // onStartCommand below with our start id.
            service = Robolectric.buildService(DownloadServiceOld.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, ++startId);
        // A short idle lets work the command posted run before the caller checks state.
        Host.idle(50);
    }

    /** Sends the track to the service and waits until it is queued (or active), so tracks queue in order. */
    private void queue(AudioVK x) {
        start(new Intent(Application.applicationContext, DownloadServiceOld.class).putExtra("audio", x.toString()));
        // Returns once the track leaves the not-active state, whether queued or already active.
        Host.waitFor(() -> DownloadServiceOld.isStatus(x.getItemId()) != DownloadServiceOld.STATUS_NOT_ACTIVE);
    }

    private static AudioVK audio(int owner, String title) {
        // Read under the store's lock; because the JSON is rebuilt each call, a url the server
        // changed after getById shows up here.
        synchronized (Host.server.store) {
            return AudioVK.newInstance(new JSONObject(Host.track(owner, title)).toString());
        }
    }

    /** Scrolls the main list down by one screen, as a swipe would. */
    private static void scroll(BaseActivity base) {
        RecyclerListView list = base.findViewById(R.id.mainList);
        list.scrollBy(0, list.getHeight());
        Host.idle(50);
    }

    private static String[] names(ListView lv) {
        String[] r = new String[lv.getAdapter().getCount()];
        // String.valueOf of each adapter item, so indexOf can find a folder by its item string.
        for (int i = 0; i < r.length; i++) r[i] = String.valueOf(lv.getAdapter().getItem(i));
        return r;
    }

    private static String progressText() {
        // Notification id 1 is the progress one; null once cancelled, which the stop checks rely
        // on.
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> notificationTitles() {
        List<String> r = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            r.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return r;
    }

    private static AlertDialog dialogTitled(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    private static long fileRows(AudioVK a) {
        // Opens the app's AppStorage database read-only by path and counts files rows matching
        // owner and id, closing it in finally.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                Application.applicationContext.getDatabasePath("AppStorage").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "files", "owner_id = ? AND id = ?",
                    new String[]{String.valueOf(a.ownerId), String.valueOf(a.id)});
        } finally {
            db.close();
        }
    }

    private static MainFragment mainFragment(BaseActivity base) {
        // The first added MainFragment, or null; a different instance after the log is sent is how
        // the test sees the screens were rebuilt.
        for (Fragment f : base.getSupportFragmentManager().getFragments())
            if (f instanceof MainFragment && f.isAdded()) return (MainFragment) f;
        return null;
    }

    /** MainFragment.showLogs has no menu entry: call it as the screen would, then wait for the list. */
    private static MainFragment showLogs(BaseActivity base) throws Exception {
        MainFragment main = mainFragment(base);
        // showLogs is private, so it is looked up and made accessible before being invoked on the
        // current fragment.
        Method m = MainFragment.class.getDeclaredMethod("showLogs");
        m.setAccessible(true);
        m.invoke(main);
        Host.waitFor(() -> dialogTitled("Список логов") != null);
        return main;
    }

    /**
     * A one-request HTTP server on 127.0.0.1 for body: it counts down asked, sends the headers and
     * cut bytes, then resets the connection (drop) or trickles the rest at 1 KB per 50 ms.
     */
    private static String slowServer(byte[] body, int cut, boolean drop, CountDownLatch asked) throws Exception {
        // Loopback only, port 0 for a free port, backlog 5.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = ss.accept()) {
                // The listening socket closes after the first accept, so any later connection to
                // this url is refused.
                ss.close();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                // Request headers are read up to the blank line and discarded.
                for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) ;
                asked.countDown();
                OutputStream out = s.getOutputStream();
                // Content-Length always states the full body, even when only cut bytes follow, so
                // a short read can be detected.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(body, 0, cut);
                out.flush();
                Thread.sleep(500);
                // SO_LINGER with 0 makes the close send a reset instead of a normal end of stream.
                if (drop) s.setSoLinger(true, 0);
                // Trickle loop: for a 5000-byte body cut at 1000 it writes at offsets 1000, 2024,
                // 3048 and 4072, the last chunk 928 bytes.
                for (int p = cut; !drop && p < body.length; p += 1024) {
                    out.write(body, p, Math.min(1024, body.length - p));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a stalled server thread cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + ss.getLocalPort() + "/a.mp3";
    }
}
