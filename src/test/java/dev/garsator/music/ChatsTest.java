/*
 * Robolectric tests for the chats: signing in from the drawer, the room list, sending in a
 * conversation, ChatsAPI's retries and logout, and the multipart upload body. Host is reset before
 * each test. A test may start throwaway HTTP services through serve, which points
 * ChatsAPI.serviceUrl at them; tearDown stops every one of them. The helpers openChats, chatsLogin
 * and login drive the LoginChats round trip that several tests need.
 */
package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import dev.garsator.music.API.API;
import dev.garsator.music.chats_sdk.ChatMultipartEntity;
import dev.garsator.music.chats_sdk.ChatUploadPhoto;
import dev.garsator.music.chats_sdk.ChatsAPI;
import dev.garsator.music.chats_sdk.chat_model.ChatMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    private final List<HttpServer> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Resets Host before each test, so these tests do not depend on the order they run in.
        Host.reset();
    }

    @After
    public void tearDown() {
        // stop(0) closes each service started by serve at once, without waiting for open
        // exchanges.
        for (HttpServer h : services) h.stop(0);
    }

    // Job 37: drawer "Чаты" → LoginChats (8484) gets a chat token → BaseActivity saves it, sends the profile, opens the list;
    // a refused sign-in says so. A token the service drops at once opens the screen signed out: its button signs in again,
    // and once signed in shows the list there too.
    @Test
    public void drawerChatsSignsInAndOpensList() throws Exception {
        // Removes user 100 from the chat service, so the profile check near the end proves that
        // sign-in stored it. This class reads and writes the chat object only under its lock.
        synchronized (Host.server.chat) {
            Host.server.chat.people.remove(100);
        }
        BaseActivity base = Host.signedIn();
        Host.waitFor(() -> Host.texts(base).contains("Мои аудиозаписи"));
        // Every call gets done:false, so the sign-in is refused and a toast says so.
        serve("{\"done\":false}");
        chatsLogin(base);
        assertEquals("Вы не вошли в чаты", ShadowToast.getTextOfLatestToast());
        // The first reply gives token t1, and every later call answers error 2. The service
        // therefore drops the token at once, and the screen opens signed out.
        serve("{\"done\":true,\"access_token\":\"t1\"}", "{\"done\":false,\"error_code\":2}");
        chatsLogin(base);
        View signIn = Host.await(() -> Host.find(base.getWindow().getDecorView(), "Войти в чаты"));
        // Takes the pending 8484 request off the queue, so login below handles the one that the
        // tap starts.
        assertEquals(8484, shadowOf(base).getNextStartedActivityForResult().requestCode);
        // Points the client back at Host's chat service, so the next sign-in succeeds.
        ChatsAPI.serviceUrl = Host.server.url("/chat/");
        Host.click(signIn);
        login(base);
        Host.waitFor(() -> Host.texts(base).contains("Общий чат"));
        assertTrue(Host.texts(base).containsAll(Arrays.asList("Общие чаты", "Общий чат", "Музыкальный чат")));
        synchronized (Host.server.chat) {
            assertEquals("Иван Петров", Host.server.chat.people.get(100).get("name"));
        }
        // After going back, the button reopens the list without another login call.
        base.onBackPressed();
        Host.idle(50);
        Host.click(Host.find(base, "Войти в чаты"));
        Host.waitFor(() -> Host.texts(base).contains("Общий чат"));
    }

    // Job 38: a row shows avatar, title and the last message ("Вы:" / sender's name; a photo as "Фотография"); a tap opens the chat.
    @Test
    public void chatListRowsAndTapOpensChat() throws Exception {
        // User 103's first and last name build the sender prefix expected in the list row.
        Map<String, Object> u103 = Host.server.store.users.get(103);
        // One message from user 100 and one from 103. The row for 100 should read "Вы:"; the row
        // for 103, with empty text, should read as a photo.
        Host.server.chat.add(1, 100, false, "Я тоже тут", -1, 0);
        Host.server.chat.add(2, 103, false, "", 0, 0);
        BaseActivity base = openChats();
        Host.waitFor(() -> Host.texts(base).containsAll(Arrays.asList("Вы: Я тоже тут", u103.get("first_name") + " " + u103.get("last_name") + ": Фотография")));
        // The avatar sits in the row two parents above the title view.
        AvatarView avatar = ((View) Host.find(base, "Общий чат").getParent().getParent()).findViewById(R.id.avatar);
        // The avatar loads asynchronously, so the test waits for its image.
        Host.waitFor(() -> Host.image(avatar) != null);
        Host.click(Host.find(base, "Общий чат"));
        Host.waitFor(() -> Host.texts(base).contains("Я тоже тут"));
        assertTrue(base.findViewById(R.id.chat_input).isShown());
    }

    // Job 39: in a chat, "hi" is sent as an outgoing message; a photo goes with its caption; the options send anonymously.
    @Test
    public void conversationSendsTextPhotoAndAnonymous() throws Exception {
        BaseActivity base = openChats();
        Host.click(Host.find(base, "Музыкальный чат"));
        // Opening this chat shows a dialog first; its positive button closes it before the input
        // is used.
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InputView input = base.findViewById(R.id.chat_input);
        // Child 1 of the input view is the row holding the photo button, the text field and the
        // send button, at indices 0, 1 and 2.
        ViewGroup row = (ViewGroup) input.getChildAt(1);
        ImageView photo = (ImageView) row.getChildAt(0), send = (ImageView) row.getChildAt(2);
        EditText field = (EditText) row.getChildAt(1);

        field.setText("hi");
        Host.click(send);
        Host.waitFor(() -> Host.texts(base).contains("hi"));
        // An outgoing message's row is aligned to the right.
        assertEquals(Gravity.RIGHT, ((LinearLayout) Host.find(base, "hi").getParent().getParent()).getGravity() & Gravity.RIGHT);
        // The newest stored message is in room 2 from user 100, with photo -1 for a text message.
        assertEquals(Arrays.asList(2, 100, "hi", -1), stored("room", "uid", "text", "photo"));

        File png = new File(base.getCacheDir(), "pick.png");
        // Uploads bytes the service already holds, so the stored photo can be compared byte for
        // byte below.
        byte[] bytes = Host.server.chat.photos.get(0);
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(bytes);
        }
        field.setText("Обложка");
        Host.click(photo);
        IntentForResult pick = shadowOf(base).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the picker with a file uri, as a gallery would.
        shadowOf(base).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Host.waitFor(() -> Host.texts(base).contains("Обложка"));
        assertEquals(Arrays.asList(2, 100, "Обложка"), stored("room", "uid", "text"));
        synchronized (Host.server.chat) {
            // The new message's photo field indexes the service's photos list.
            assertTrue(Arrays.equals(bytes, Host.server.chat.photos.get((Integer) stored("photo").get(0))));
        }
        assertTrue(((ViewGroup) Host.find(base, "Обложка").getParent()).getChildAt(1) instanceof ChatPhoto);

        field.setText("тайна");
        // A long press on send opens the options. Item 0 with OK sends "тайна" anonymously, which
        // is stored with anon true.
        send.performLongClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.texts(base).contains("тайна"));
        assertTrue(Host.texts(base).contains("Анонимное сообщение"));
        assertEquals(Arrays.asList("тайна", true), stored("text", "anon"));
        // Its row, recycled from an incoming one, shows no one's photo.
        AvatarView photoOfAnon = ((View) Host.find(base, "тайна").getParent().getParent()).findViewById(R.id.user_photo);
        Host.waitFor(() -> Host.image(photoOfAnon) == null);
    }

    // ChatsAPI.send: a failed reply is retried, 6 tries in all; error 2 logs out (token cleared) and restarts the app.
    @Test
    public void sendRetriesAndLogsOutOnError2() throws Exception {
        String fail = "{\"done\":false,\"error_code\":3}";
        // Two failures and then a success: list keeps retrying until the third call.
        AtomicInteger calls = serve(fail, fail, "{\"done\":true,\"items\":[7]}");
        ChatsAPI.instance().setLogin("t1");
        assertEquals(7, ChatsAPI.instance().list(new API.Params("getDialogs")).getInt(0));
        assertEquals(3, calls.get());

        // When every reply fails, send stops after 6 calls and returns the last reply, with
        // error_code 3.
        calls = serve(fail);
        assertEquals(3, ChatsAPI.instance().send(new API.Params("getDialogs")).getInt("error_code"));
        assertEquals(6, calls.get());

        // Against Host's service the client ends logged out: done is false, isLogin is false, and
        // the stored token is an empty string.
        ChatsAPI.serviceUrl = Host.server.url("/chat/");
        assertFalse(ChatsAPI.instance().send(new API.Params("getDialogs")).optBoolean("done"));
        assertFalse(ChatsAPI.instance().isLogin());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("chats_api", Context.MODE_PRIVATE).getString("token", null));
        // Lets the posted restart run, so the started activity can be read.
        Host.idle(50);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ChatMultipartEntity: the declared length is what writeTo writes (empty file, non-ASCII name, many buffers); progress ends at 100.
    @Test
    public void multipartLengthIsWhatIsWritten() throws Exception {
        // A size of 0 covers the empty file. A size of 20000 spans three reads of the entity's
        // 8192-byte buffer.
        for (int size : new int[]{0, 20000}) {
            // The Cyrillic name and the space check that the head's length is counted in UTF-8
            // bytes, not characters.
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "фото " + size + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[size]);
            }
            ChatMultipartEntity entity = new ChatMultipartEntity(f, true);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            List<Integer> progress = new ArrayList<>();
            entity.writeTo(body, new ChatUploadPhoto.OnSendPhoto() {
                public void onStart() {
                }

                public void onProgress(int p) {
                    progress.add(p);
                }

                public void onFinish(ChatMessage message) {
                }
            });
            // The declared length must equal the bytes written, or a server reading by
            // Content-Length would cut the body short or wait for more.
            assertEquals(entity.getContentLength(), body.size());
            assertEquals(100, (int) progress.get(progress.size() - 1));
        }
    }

    /** Signs in, signs in to the chats and waits for the chat list. */
    private static BaseActivity openChats() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.waitFor(() -> Host.texts(base).contains("Мои аудиозаписи"));
        chatsLogin(base);
        Host.waitFor(() -> Host.texts(base).contains("Общий чат"));
        return base;
    }

    /** Opens the drawer, taps "Чаты" and plays Android's part for LoginChats. */
    private static void chatsLogin(BaseActivity base) {
        Host.drawer(base, "Чаты");
        login(base);
    }

    /** Plays Android's part for the LoginChats just started. */
    private static void login(BaseActivity base) {
        IntentForResult started = shadowOf(base).getNextStartedActivityForResult();
        assertEquals(8484, started.requestCode);
        // Runs the started LoginChats from its own intent until it finishes itself. Its result
        // code and intent then go back to base with the original request.
        LoginChats login = Robolectric.buildActivity(LoginChats.class, started.intent).setup().get();
        Host.waitFor(login::isFinishing);
        shadowOf(base).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.idle(50);
    }

    /** The given fields of the chat service's newest message. */
    private static List<Object> stored(String... keys) {
        synchronized (Host.server.chat) {
            // The newest message is the last entry of the service's list.
            Map<String, Object> m = Host.server.chat.messages.get(Host.server.chat.messages.size() - 1);
            List<Object> r = new ArrayList<>();
            for (String k : keys) r.add(m.get(k));
            return r;
        }
    }

    /** A chat service on 127.0.0.1 answering the replies in turn (the last one repeats); counts the calls. */
    private AtomicInteger serve(String... replies) throws Exception {
        // The handler runs on the server's thread, so the count is atomic.
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", ex -> {
            // Math.min makes the last reply repeat. With (fail, fail, ok), calls 0 and 1 fail, and
            // call 2 and later succeed.
            byte[] b = replies[Math.min(calls.getAndIncrement(), replies.length - 1)].getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        h.start();
        // Kept so that tearDown can stop it.
        services.add(h);
        ChatsAPI.serviceUrl = "http://127.0.0.1:" + h.getAddress().getPort() + "/";
        return calls;
    }
}
