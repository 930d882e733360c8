package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.VKError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    // Jobs 1 and 2: a new user sees the login screen, signs in and gets their own tracks; a sign-in
    // reply's query splits into pairs, a key with an empty value or none included.
    @Test
    public void signInShowsOwnAudio() throws Exception {
        BaseActivity base = Host.launch();
        assertTrue(Host.texts(base).contains("Войти через ВКонтакте"));
        Host.signIn(base, 100);
        Host.waitFor(() -> Host.texts(base).contains("Silver Lines"));
        assertEquals("Мои аудиозаписи", Host.texts(base).get(0));
        Map<String, String> q = Helper.explodeQueryString("access_token=abc&secret=&https_required");
        assertEquals("abc", q.get("access_token"));
        // Both values must be "": a missing key would give null and make the sum "nullnull".
        assertEquals("", q.get("secret") + q.get("https_required"));
    }

    // Job 2, its gate: a blocked account id is refused and the login screen stays.
    @Test
    public void blockedAccountIsRefused() throws Exception {
        BaseActivity base = Host.launch();
        Host.signIn(base, 792120);
        assertEquals("Ошибка авторизации!", ShadowToast.getTextOfLatestToast());
        assertFalse(API.getInstance().isLogin());
        assertTrue(Host.texts(base).contains("Войти через ВКонтакте"));
    }

    // Job 3: the API asks for a captcha; the typed code goes to the waiting request, which then loads.
    @Test
    public void captchaAnswerRetriesTheRequest() throws Exception {
        Host.server.requireCaptcha();
        BaseActivity base = Host.signedIn();
        // The captcha screen is started from a background request, so the test waits for it to be
        // recorded.
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent captcha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptchaActivity.class.getName(), captcha.getComponent().getClassName());
        // Robolectric does not launch started activities, so the captcha screen is built from its
        // intent.
        Robolectric.buildActivity(CaptchaActivity.class, captcha).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Host.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("abc12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals("abc12", CaptchaActivity.lastKey);
        Host.waitFor(() -> Host.texts(base).contains("Silver Lines"));
    }

    // Job 4: settings row 4 shows the name; after leaving the app, a new process starts on the same
    // screen with the saved user in the header, and the row logs out to the login screen.
    @Test
    public void logoutReturnsToLogin() throws Exception {
        // Launched with MAIN and LAUNCHER, as the system starts the app.
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Host.signIn(first.get(), 100);
        Host.drawer(first.get(), "Настройки");
        Host.waitFor(() -> Host.texts(first.get()).contains("Иван Петров"));
        // Destroying the activity and then resetting stands for the process going away, so what is
        // shown next comes from saved state.
        first.pause().stop().destroy();
        Host.reset();
        BaseActivity base = Host.launch();
        TextView name = base.findViewById(R.id.mainNavigation).findViewById(R.id.name);
        AvatarView photo = base.findViewById(R.id.mainNavigation).findViewById(R.id.avatar);
        Host.waitFor(() -> name.getText().toString().equals("Иван Петров") && Host.image(photo) != null);
        Host.click(Host.find(base, "Выйти"));
        Host.waitFor(() -> Host.texts(base).contains("Войти через ВКонтакте"));
        assertFalse(API.getInstance().isLogin());
    }

    // Job 5 [gate]: a pending new version replaces the app; its button opens that package's store page.
    @Test
    public void newVersionScreenOpensStore() throws Exception {
        // commit writes at once, so the value is in place before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("newApp", "com.x").commit();
        BaseActivity base = Host.launch();
        Host.click(base.findViewById(R.id.button));
        assertEquals("market://details?id=com.x", shadowOf(base).getNextStartedActivity().getDataString());
    }

    // Job 41 [gate]: the club entry joins the app's group once and thanks the user.
    @Test
    public void clubEntryJoinsTheGroup() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.waitFor(() -> Host.texts(base).contains("Silver Lines"));
        Host.drawer(base, "Группа приложения");
        Host.waitFor(() -> "Спасибо за подписку!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.server.store.members.get(123681524).contains(100));
        assertTrue(AppSettings.getInstance().isClub());
    }

    // Job 42 [gate]: "tell friends" posts about the app on the user's wall.
    @Test
    public void tellFriendsPostsOnTheWall() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.waitFor(() -> Host.texts(base).contains("Silver Lines"));
        // The count is taken after the list has loaded, so only the new post is counted.
        int before = Host.server.store.walls.get(100).size();
        Host.drawer(base, "Рассказать друзьям");
        Host.waitFor(() -> Host.server.store.walls.get(100).size() == before + 1);
    }

    // Job 44: a screen asks the host for an activity result; the callback gets it once, a cancel never.
    @Test
    public void hostDeliversActivityResultsOnce() throws Exception {
        BaseActivity base = Host.signedIn();
        List<Intent> got = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ActivityHelper.startActivityForResult(pick, got::add);
        Host.idle(50);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(base).getNextStartedActivityForResult();
        assertEquals(9966, started.requestCode);
        // A cancelled result never reaches the callback.
        shadowOf(base).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, new Intent());
        assertTrue(got.isEmpty());
        ActivityHelper.startActivityForResult(pick, got::add);
        Host.idle(50);
        started = shadowOf(base).getNextStartedActivityForResult();
        Intent data = new Intent().setData(android.net.Uri.parse("content://x/1"));
        shadowOf(base).receiveResult(started.intent, android.app.Activity.RESULT_OK, data);
        // A second delivery of the same result is dropped, so the callback runs once.
        shadowOf(base).receiveResult(started.intent, android.app.Activity.RESULT_OK, data);
        assertEquals(1, got.size());
    }

    // API.get's rules: an array response comes back as response.items, profiles/groups fill the maps,
    // an error becomes a VKError with its code.
    @Test
    public void apiGetWrapsArraysFillsMapsAndThrowsErrors() throws Throwable {
        API.getInstance().setLogin(Host.server.token(100), 100, "");
        API.Params users = new API.Params("users.get");
        users.put("user_ids", "101");
        JSONObject reply = API.getInstance().get(users);
        assertEquals("Анна", reply.getJSONObject("response").getJSONArray("items").getJSONObject(0).getString("first_name"));
        API.Params wall = new API.Params("wall.get");
        // A negative owner_id is a group wall, and the group is stored under its positive id.
        wall.put("owner_id", -123681524);
        wall.put("extended", 1);
        API.getInstance().get(wall);
        assertTrue(API.getInstance().groups.containsKey(123681524));
        API.getInstance().setLogin("bad", 100, "");
        try {
            API.getInstance().get(users);
            throw new AssertionError("no error");
        } catch (VKError e) {
            // Error 5 is VK's authorization failure for the bad token.
            assertEquals(5, e.errorCode);
        }
    }

    // The event bus as the screens use it: a registered screen gets the download progress, one that
    // removed itself during a dispatch does not.
    @Test
    public void notificationsReachOnlyRegisteredObservers() {
        List<Object[]> got = new ArrayList<>();
        NotificationCenter nc = NotificationCenter.getInstance();
        NotificationCenter.NotificationCenterDelegate second = (id, args) -> got.add(args);
        // The first observer removes the second while a dispatch is in progress, and that same
        // dispatch must skip it.
        NotificationCenter.NotificationCenterDelegate first = (id, args) -> nc.removeObserver(second, id);
        nc.addObserver(first, NotificationCenter.musicDownloadProgress);
        nc.addObserver(second, NotificationCenter.musicDownloadProgress);
        nc.postNotificationName(NotificationCenter.musicDownloadProgress, 40, "100_1");
        assertTrue(got.isEmpty());
        nc.removeObserver(first, NotificationCenter.musicDownloadProgress);
        nc.addObserver(second, NotificationCenter.musicDownloadProgress);
        nc.postNotificationName(NotificationCenter.musicDownloadProgress, 40, "100_1");
        // Index 1 of the posted args is the track id string.
        assertEquals("100_1", got.get(0)[1]);
    }

    // The loaders' queue: tasks run one at a time in order, and a cancelled one never runs (APIGet.stopIt).
    @Test
    public void dispatchQueueRunsInOrderAndCancels() throws Exception {
        DispatchQueue queue = new DispatchQueue("test");
        List<Integer> ran = new ArrayList<>();
        Runnable dropped = () -> ran.add(99);
        // The first task keeps the queue busy for 100 ms, so the cancel lands before dropped is
        // reached.
        queue.postRunnable(() -> sleep(100));
        queue.postRunnable(() -> ran.add(1));
        queue.postRunnable(dropped);
        queue.postRunnable(() -> ran.add(2));
        queue.cancelRunnable(dropped);
        // 400 ms covers the 100 ms task and the two short ones.
        Thread.sleep(400);
        assertEquals(java.util.Arrays.asList(1, 2), ran);
    }

    private static void sleep(long ms) {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
