/*
 * Hosts the app's screens as fragments stacked in R.id.root and reacts to app-wide events posted
 * through NotificationCenter. onCreate builds the root fragment through init and sets up ads and
 * the invitation lookup. It then registers its observers and routes the launching intent: opening
 * the player, turning shared text into a search dialog, playing a local file, or resolving a link
 * in the background to an owner page. didReceivedNotification sends each event id to a dialog, a
 * fragment add, a permission request or an activity launch, and onDestroy unregisters the same
 * ids. Results of started activities come back through onActivityResult, keyed by request code.
 * Interstitial ads are offered through showAds at most navigation steps.
 */
package dev.garsator.music;

import android.Manifest;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.DirectoryChooser.DirectoryPicker;
import dev.garsator.music.Fragments.AdsFragment;
import dev.garsator.music.Fragments.AudioPlayerFragment;
import dev.garsator.music.Fragments.ChatsFragment;
import dev.garsator.music.Fragments.FragmentListener;
import dev.garsator.music.Fragments.LoginFragment;
import dev.garsator.music.Fragments.LyricsFragment;
import dev.garsator.music.Fragments.MainFragment;
import dev.garsator.music.Fragments.NewAppFragment;
import dev.garsator.music.Fragments.OwnerFragment;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.chats_sdk.ChatsAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity
        implements NotificationCenter.NotificationCenterDelegate, FragmentListener {

    /**
     * Request code passed to requestPermissions when the requestPermission notification arrives.
     */
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Static, so it is one flag for every instance: set true at the start of onCreate and false in
     * onDestroy.
     */
    private static boolean isOpen = false;
    private static android.app.NotificationManager mNotifyManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Integer mirror of Application.showAds: true gives 1 and false gives 0.
     */
    public static int showAds = Application.showAds?1:0;
    /**
     * Gates both showAds and requestNewInterstitial; when false, neither touches mInterstitialAd.
     */
    public static final boolean LOAD_ADS = Application.showAds;
    /**
     * Created in onCreate only after init has run, so showAds checks it for null: init's failure
     * path can call showAds before the ad exists.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Set by the START_ACTIVITY notification and consumed once by onActivityResult for request
     * code 9966.
     */
    private ActivityHelper.OnResultActivity resultCallback;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // Everything up to init runs inside this try. Any Throwable starts a fresh BaseActivity,
        // finishes this one and returns before any observer is registered.
        try {
            isOpen = true;
            // A window feature must be requested before content is added, so this call comes
            // before super.onCreate and setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reads the system "status_bar_height" dimen. getIdentifier returns 0 when it is
                // missing, and then UI.statusBarHeight keeps its previous value.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    UI.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
            setContentView(R.layout.start);
            // init replaces the contents of R.id.root, so the layout must be set first.
            init();
        }catch (Throwable e){
            startActivity(new android.content.Intent(this,BaseActivity.class));
            finish();
           return;
        }
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        resultCallback = null;
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(AppInvite.API)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .build();
        // With false, the invitation's deep link is not launched automatically. The callback below
        // only reads the link and id, and only when the status is success.
        boolean autoLaunchDeepLink = false;
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    String invitationId = AppInviteReferral.getInvitationId(intent);
                                }
                            }
                        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.inapp));
        // Loading a new interstitial after each close means the next showAds usually finds one
        // ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        // Each id registered here is removed again in onDestroy. Add or remove ids in both lists
        // together so no registration outlives the activity.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.requestPermission);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.reInitFragments);
        NotificationCenter.getInstance().addObserver(this,NotificationCenter.openFragment);
        NotificationCenter.getInstance().addObserver(this,NotificationCenter.showAds);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.showMenu);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.hiddenKeyboard);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.errorLoad);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.errorVK);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.downloadNew);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.selectFolder);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.LOGOUT);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.START_ACTIVITY);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.open_rate);
        Intent intent  = getIntent();

        // Only intents with a non-empty action are routed. The ACTION_VIEW handling further down
        // runs after this branch, whatever the action was.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals("dev.garsator.blackpla.openplayer")) {
                add(AudioPlayerFragment.newInstance());
            } else if (intent.getAction().equals("dev.garsator.blackpla.notification")) {
                // Only logs the open event; no fragment is added.
                Answers.getInstance().logCustom(new CustomEvent("NotificationOpen").putCustomAttribute("done", 1));
            } else if (intent.getAction().equals("dev.garsator.blackpla.download.pause")) {
            } else {
                // contains rather than equals, so ACTION_SEND_MULTIPLE, whose action string
                // includes ACTION_SEND, also enters here.
                if (intent.getAction().contains(Intent.ACTION_SEND)){
                    String type = intent.getType();
                    // Only plain-text shares are handled; other types fall through silently.
                    if (type != null && "text/plain".equals(type)) {
                        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (sharedText != null) {
                            // Strips links and the fixed Russian phrases that Shazam puts around a
                            // shared title, leaving only the track name as the search text.
                            // " от " becomes a space, so "Title от Artist" gives "Title Artist".
                            sharedText = String.valueOf(Helper.removeLinks(sharedText))
                                    .replaceAll("С помощью Shazam я только что нашел", "")
                                    .replaceAll(" от ", " ")
                                    .replaceAll("через Shazam - послушай", "");
                            // If stripping leaves nothing, an ad is offered instead of the dialog.
                            if(!TextUtils.isEmpty(sharedText)) {
                                LayoutInflater factory = LayoutInflater.from(this);
                                // Inflated without a parent because the view becomes the dialog's
                                // content.
                                final View textEntryView = factory.inflate(R.layout.alert_msg, null, false);
                                final EditText msg = (EditText) textEntryView.findViewById(R.id.text);
                                msg.setText(sharedText);
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Поиск музыки")
                                        .setMessage("Отредактируйте поисковый запрос")
                                        .setView(textEntryView)
                                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                showAds();
                                                dialog.cancel();
                                            }
                                        })
                                        .setPositiveButton("Поиск", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The query goes to the first MainFragment among the
                                                // support fragments. If there is none, nothing
                                                // happens; an ad is shown only when the text is
                                                // empty.
                                                String name = String.valueOf(msg.getText());
                                                if (!TextUtils.isEmpty(name)) {
                                                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                                        if (fragment instanceof MainFragment) {
                                                            ((MainFragment) fragment).goSearch(name);
                                                            Helper.hideKeyboard(msg);
                                                            return;
                                                        }
                                                    }
                                                } else {
                                                    showAds();
                                                }
                                            }
                                        });

                                builder.create().show();
                            }else{
                                showAds();
                            }
                        }else{
                            showAds();
                        }
                    }
                }
            }
            // ACTION_VIEW handling has its own try, so any failure here is only logged.
            try {
                if (!intent.getAction().equals(Intent.ACTION_VIEW)) {
                    Log.e("AppIntent","no action");
                } else {
                    // file: URIs are played directly. An AudioVK is built from the path, which
                    // serves as title, file and url, and the artist is fixed to "Music".
                    String uri = getIntent().getData().toString();
                    if (uri.startsWith("file:")) {
                        Log.e("AppIntent","open file");
                        AudioVK audioVK = new AudioVK();
                        audioVK.id = 0;
                        audioVK.ownerId = 0;
                        audioVK.artist = "Music";
                        audioVK.title = getIntent().getData().getPath();
                        audioVK.file = audioVK.title;
                        audioVK.url = audioVK.title;
                        audioVK.duration = 1000;
                        audioVK.date = 0L;
                        ArrayList<AudioVK> audioVKs = new ArrayList<>();
                        audioVKs.add(audioVK);
                        Log.e("AppIntent",String.valueOf(audioVK));
                        // A one-item list with that item active is handed to the player, then the
                        // player fragment is opened over the root.
                        MusicPlayer.getInstance().setPlayer(audioVKs, audioVK);
                        add(AudioPlayerFragment.newInstance());
                    }else {
                        String[] array = uri.split("/");
                        final String link = array[Math.abs(array.length - 1)];
                        final ProgressDialog progressDialog = ProgressDialog.show(BaseActivity.this, "",
                                "Получаю информацию о ссылке");
                        // The network lookup runs off the UI thread. Each outcome dismisses the
                        // progress dialog back on the UI thread through Helper.runOnUIThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    API.Params params = new API.Params("utils.resolveScreenName");
                                    params.put("screen_name", link);
                                    JSONObject result = API.getInstance().get(params);
                                    result = result.getJSONObject("response");
                                    String type = result.getString("type");
                                    int ownerId = 0;
                                    // Users map to a positive owner id and groups to a negative
                                    // one, so a group with object_id 5 gives -5. Any other type
                                    // leaves 0.
                                    if(type.equals("user")) {
                                        ownerId = result.getInt("object_id");
                                    }else if(type.equals("group")){
                                        ownerId = -result.getInt("object_id");
                                    }
                                    // An owner id of 0 means unsupported: the user sees a toast
                                    // and the original URI is offered to other apps through
                                    // ACTION_VIEW.
                                    if (ownerId==0){
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(BaseActivity.this, "Ссылка не поддерживается", Toast.LENGTH_LONG).show();
                                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri)));
                                                }catch (Throwable e3){
                                                    showAds();
                                                }
                                            }
                                        });
                                    }else {
                                        final int id = ownerId;
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressDialog.dismiss();
                                                    add(OwnerFragment.newInstance(id));
                                                }catch (Throwable e3){
                                                    showAds();
                                                }
                                            }
                                        });
                                    }
                                }catch (Throwable e2){
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progressDialog.dismiss();
                                                Toast.makeText(BaseActivity.this, "Ссылка не поддерживается", Toast.LENGTH_LONG).show();
                                                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri)));
                                            }catch (Throwable e3){
                                                showAds();
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }catch (Throwable e){
                Log.e("AppIntent","mainError: " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters every id added in onCreate and persists API state before calling super.
        try {
            isOpen = false;
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.open_rate);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.requestPermission);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.reInitFragments);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.openFragment);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showAds);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showMenu);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.hiddenKeyboard);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.errorLoad);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.errorVK);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.downloadNew);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.selectFolder);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.LOGOUT);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.START_ACTIVITY);
            API.getInstance().saveParams();
            super.onDestroy();
        }catch (Throwable e){
            // super.onDestroy is still attempted if an earlier step threw, because the platform
            // requires that call.
            try {
                super.onDestroy();
            }catch (Throwable e1){

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled results and results without data are ignored entirely, including every
            // login result below.
            if (resultCode != RESULT_CANCELED && data != null) {
                // 9966 belongs to START_ACTIVITY: the result goes to the stored callback once, then
                // the callback is cleared.
                if (requestCode == 9966 && resultCallback != null) {
                    resultCallback.onActivityResult(data);
                    resultCallback = null;
                } else if (requestCode == 8484) {
                    if (data != null && data.hasExtra("access_token")) {
                        ChatsAPI.instance().setLogin(data.getStringExtra("access_token"));
                        Toast.makeText(this, "Загрузка", Toast.LENGTH_SHORT).show();
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                return ChatsAPI.instance().setMeInfo();
                            }

                            @Override
                            public void onPostExecute(final Boolean result) {
                                super.onPostExecute(result);
                                try {
                                    add(ChatsFragment.newInstance());
                                } catch (Throwable ignore) {
                                }
                            }
                        }.execute();
                    } else {
                        Toast.makeText(this, "Вы не вошли в чаты", Toast.LENGTH_SHORT).show();
                    }
                } else if (requestCode == 554) {
                    if (data != null) {
                        Uri uri = data.getData();
                        String folder = String.valueOf(uri);
                        AppSettings.getInstance().setFolder(folder);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                grantUriPermission(getPackageName(), uri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                ContentResolver resolver = getContentResolver();
                                resolver.takePersistableUriPermission(uri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        } catch (Throwable ignore) {
                        }
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateFolder, 0);
                        showAds();
                        Answers.getInstance().logCustom(new CustomEvent("SelectFolder").putCustomAttribute("folder", String.valueOf(folder)));
                    }
                } else if (requestCode == 384) {
                    // Picked image URI stored as the theme background.
                    if (data != null) {
                        Uri uri = data.getData();
                        AppTheme.getInstance().setBgUri(uri);
                    }
                } else if (requestCode == DirectoryPicker.PICK_DIRECTORY) {
                    // DirectoryPicker returns a plain path string under CHOSEN_DIRECTORY; it is
                    // stored and announced the same way as the tree URI.
                    String folder = (String) data.getExtras().get(DirectoryPicker.CHOSEN_DIRECTORY);
                    AppSettings.getInstance().setFolder(folder);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateFolder, 0);
                    showAds();
                    Answers.getInstance().logCustom(new CustomEvent("SelectFolder").putCustomAttribute("folder", String.valueOf(folder)));
                } else if (requestCode == ColorsActivity.PICK_COLOR) {
                    // After a colour pick, init rebuilds the root fragment.
                    init();
                    showAds();
                } else if (data != null && data.hasExtra("access_token")) {
                    String token = data.getStringExtra("access_token");
                    // user_id defaults to 0 when absent.
                    int user = data.getIntExtra("user_id", 0);
                    // These accounts are refused login
                    if (user == 26604 || user == 271269866 || user == 144374483 || user == 185645054 || user == 792120 || user==12613716 || user == 3350343 || user == 42933362){
                        Toast.makeText(this, "Ошибка авторизации!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // secret defaults to the empty string. init then picks the root fragment again
                    // from the new login state.
                    String secret = data.hasExtra("secret") ? data.getStringExtra("secret") : "";
                    API.getInstance().setLogin(token, user, secret);
                    init();
                }
            }
        }catch (Throwable ignore){

        }
    }

    /**
     * Picks the root fragment: NewAppFragment when getNewApp has text, otherwise MainFragment when
     * logged in and LoginFragment when not. The fragment is executed at once so later adds stack
     * on top of it.
     */
    private void init(){
        try{
            // Checked before the login state, so a non-empty getNewApp value overrides both
            // MainFragment and LoginFragment.
            if(!TextUtils.isEmpty(AppSettings.getInstance().getNewApp())){
                getSupportFragmentManager().beginTransaction().replace(R.id.root,
                        NewAppFragment.newInstance(AppSettings.getInstance().getNewApp())).commitAllowingStateLoss();
                // commitAllowingStateLoss lets this run after state is saved, for example from
                // onActivityResult. executePendingTransactions makes the replace finish before
                // anything is added on top.
                getSupportFragmentManager().executePendingTransactions();
            }else {
                // showClub runs only when logged in and the go-club flag is unset, and setGoClub
                // marks it right after.
                if(API.getInstance().isLogin() && !AppSettings.getInstance().isGoClub()){
                    showClub();
                    AppSettings.getInstance().setGoClub();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.root, API.getInstance()
                        .isLogin()? MainFragment.newInstance(): LoginFragment.newInstance()).commitAllowingStateLoss();

                getSupportFragmentManager().executePendingTransactions();
            }
        }catch (Throwable e){
            showAds();
            // On failure a new instance of this activity is started and this one is finished.
            startActivity(new Intent(this,BaseActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        try {
            if (id == NotificationCenter.open_rate) {
                showRate();
            }else if (id==NotificationCenter.LOGOUT){
                init();
            }else if (id == NotificationCenter.requestPermission) {
                ActivityCompat.requestPermissions(BaseActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            } else if(id == NotificationCenter.reInitFragments){
                init();
                showAds();
            }else if(id==NotificationCenter.openFragment){
                // args[0] must be a Fragment. Plain commit throws if state is already saved, and
                // the outer catch then shows an ad instead.
                getSupportFragmentManager().beginTransaction().add(R.id.root,(Fragment) args[0])
                        .addToBackStack(null).commit();
            }else if (id == NotificationCenter.showAds) {
                showAds();
            }else if(id == NotificationCenter.showMenu){
                // args[0] must be the AudioVK whose menu is opened.
                onAudioMenu((AudioVK) args[0]);
            }else if(id == NotificationCenter.hiddenKeyboard){
                hiddenKeyBoard();
            }else if(id == NotificationCenter.errorLoad && !showErrorVK) {
                // Stays empty unless args[0] is an AudioVK; otherwise it reads like "Artist -
                // Title".
                String title = "";
                try {
                    if (args[0] != null && args[0] instanceof AudioVK) {
                        AudioVK audioVK = (AudioVK) args[0];
                        title = audioVK.artist + " - " + audioVK.title;
                    }
                }catch (Throwable ignore){

                }
                showErrorVK = true;
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("ВКонтакте лагает");
                alert.setMessage(Html.fromHtml("<b>ПОПРОБУЙТЕ ПОЗЖЕ</b><br>" + title + "<br>Мы не можем получить музыку, из за того что ВКонтакте зависает и плохо раобает."));
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showAds();
                        showErrorVK = false;
                    }
                }).setPositiveButton("Ладно", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showAds();
                        showErrorVK = false;
                    }
                }).show();
            }else if(id==NotificationCenter.errorVK){
                errorVK();
            }else if (id == NotificationCenter.downloadNew) {
            } else if (id == NotificationCenter.selectFolder) {
                Toast.makeText(this,"Выберите папку",Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The picked tree comes back to onActivityResult as request 554.
                startActivityForResult(intent, 554);
            }else if(id == NotificationCenter.START_ACTIVITY){
                try {
                    // args[0] is the Intent and args[1] the callback. The callback is stored
                    // before launch so request 9966 can find it; a second START_ACTIVITY before
                    // the result arrives replaces it.
                    resultCallback = (ActivityHelper.OnResultActivity) args[1];
                    startActivityForResult((Intent) args[0], 9966);
                } catch (Throwable ignore) {
                }
            }
        }catch (Throwable e){
            showAds();
        }
    }

    private void showRate(){
    }

    @Override
    public void add(Fragment fragment){
        showAds();
        if(AppSettings.getInstance().showRate()) {
            showRate();
        }
        try {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root, fragment).setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }catch (Throwable e){
            showAds();
            init();
        }
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, MusicPlayer.activeAudio);
    }

    @Override
    public void remove(Fragment fragment){
        showAds();
        if(AppSettings.getInstance().showRate()) {
            showRate();
        }
        try {
            getSupportFragmentManager().beginTransaction().remove(fragment)
                    .setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).addToBackStack(null)
                    .commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }catch (Throwable e){
            showAds();
            init();
        }
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, MusicPlayer.activeAudio);

    }

    @Override
    public void showAds(){
            if (LOAD_ADS) {
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            requestNewInterstitial();
                        }
                    }
                });
            }
    }

    private void showClub(){
    }

    // Clears the framework fragment manager's saved-state flag through reflection
    private void invokeFragmentManagerNoteStateNotSaved() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Walks up the superclass chain to the class named "Activity", reads its
                // mFragments field and invokes noteStateNotSaved on it. Any exception along the
                // way, including running off the chain, is swallowed.
                Class superClass = this.getClass();
                do
                    superClass = superClass.getSuperclass();
                while (!"Activity".equals(superClass.getSimpleName()));

                Field fragmentMgrField = superClass.getDeclaredField("mFragments");
                fragmentMgrField.setAccessible(true);

                Object fragmentMgr = fragmentMgrField.get(this);
                superClass = fragmentMgr.getClass();
                Method noteStateNotSavedMethod = superClass.getDeclaredMethod("noteStateNotSaved");
                noteStateNotSavedMethod.invoke(fragmentMgr);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onAudioMenu(AudioVK audioVK) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(audioVK.getFileName().replace(".mp3", ""));
        alert.setCancelable(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showAds();
            }
        });
        if (audioVK.fromPhone) {
            // A status of 1 gets the "add to playlist" label; any other status gets the "remove"
            // label.
            final int statusPlayer = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
            ArrayList<String> contextMenu = new ArrayList<>();
            contextMenu.add(statusPlayer==1 ? "Добавить в плей лист" : "Удалить из плейлиста");
            String[] stockArr = new String[contextMenu.size()];
            alert.setItems(contextMenu.toArray(stockArr), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            if (statusPlayer == 1) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                                alert.setItems(new String[]{"В конец плейлиста", "На следующую позицию"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            if (i == 0) {
                                                // Appending uses audios.size() as the index, while
                                                // "next" inserts at activeIndex+1, so with
                                                // activeIndex 2 the song goes to position 3.
                                                MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().audios.size());
                                                Toast.makeText(BaseActivity.this, "Добавлено в конец плейлиста", Toast.LENGTH_LONG).show();
                                            } else {
                                                MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().activeIndex+1);
                                                Toast.makeText(BaseActivity.this, "Добавлено! Эта песня будет играть следущей", Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        showAds();
                                    }
                                });
                                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showAds();
                                    }
                                }).show();

                            } else {
                                MusicPlayer.getInstance().delete(audioVK.getItemId());
                            }
                            break;
                    }
                }
            }).show();
        } else {
            // Without a URL, the removed-track dialog from errorVK is shown instead of the menu.
            if (TextUtils.isEmpty(audioVK.url)){
                errorVK();
            }else {
                final int statusPlayer = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                ArrayList<String> contextMenu = new ArrayList<>();
                // The first item reads as delete when the track's owner is the current user and as
                // add otherwise. add_or_delete does the actual work.
                contextMenu.add(audioVK.ownerId == API.getInstance().userId ? "Удалить" : "Добавить");
                contextMenu.add("Скачать");
                contextMenu.add("Поделиться");
                contextMenu.add("Искать \"" + audioVK.artist + "\"");
                contextMenu.add(statusPlayer==1 ? "Добавить в плей лист" : "Удалить из плейлиста");
                // Lyrics are listed only when lyrics_id is positive, so case 5 can only be picked
                // then.
                if (audioVK.lyrics_id > 0) {
                    contextMenu.add("Текст песни");
                }
                String[] stockArr = new String[contextMenu.size()];
                alert.setItems(contextMenu.toArray(stockArr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                APIGet.getInstance().add_or_delete(audioVK);
                                Toast.makeText(BaseActivity.this, audioVK.ownerId == API.getInstance().userId ? "Удалено" : "Добавлено", Toast.LENGTH_LONG).show();
                                showAds();
                                break;
                            case 1:
                                Intent intent = new Intent(Application.applicationContext, DownloadServiceOld.class);
                                // The track is passed to DownloadServiceOld as its toString form.
                                intent.putExtra("audio", audioVK.toString());
                                Application.applicationContext.startService(intent);
                                break;
                            case 2:
                                ShareItem.newInstance(BaseActivity.this, audioVK);
                                break;
                            case 3:
                                // The artist search goes to the first MainFragment found; if there
                                // is none, nothing happens.
                                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                    if (fragment instanceof MainFragment) {
                                        ((MainFragment)fragment).goSearch(audioVK.artist);
                                        break;
                                    }
                                }
                                break;
                            case 4:
                                if (statusPlayer == 1) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                                    alert.setItems(new String[]{"В конец плейлиста", "На следующую позицию"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            try {
                                                if (i == 0) {
                                                    MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().audios.size());
                                                    Toast.makeText(BaseActivity.this, "Добавлено в конец плейлиста", Toast.LENGTH_LONG).show();
                                                } else {
                                                    MusicPlayer.getInstance().addAudio(audioVK, MusicPlayer.getInstance().activeIndex+1);
                                                    Toast.makeText(BaseActivity.this, "Добавлено! Эта песня будет играть следущей", Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Throwable ignore) {
                                            }
                                            showAds();
                                        }
                                    });
                                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            showAds();
                                        }
                                    }).show();

                                } else {
                                    MusicPlayer.getInstance().delete(audioVK.getItemId());
                                }
                                break;
                            case 5:
                                add(LyricsFragment.newInstance(audioVK.lyrics_id));
                                break;
                        }

                    }
                });
                alert.show();
            }
        }
    }

    private void hiddenKeyBoard(){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the root view's window token. Any failure, such as a missing view, is ignored.
            imm.hideSoftInputFromWindow(findViewById(R.id.root).getWindowToken(), 0);
        }catch (Exception e){

        }
    }

    private void requestNewInterstitial() {
        if (LOAD_ADS) {
            try {
                // Does nothing when LOAD_ADS is false, and a failed load request is ignored.
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mInterstitialAd.loadAd(adRequest);
            }catch (Throwable ignore){
            }
        }
    }

    /**
     * Static and shared with the errorLoad dialog in didReceivedNotification.
     */
    private static boolean showErrorVK = false;
    public void errorVK() {
        if(!showErrorVK){
            // Set before posting, so a second call that arrives before the runnable runs is
            // skipped.
            showErrorVK = true;
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    showErrorVK = true;
                    AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
                    alert.setTitle("Аудиозапись изъята");
                    alert.setMessage(Html.fromHtml("Аудиозапись была изъята из публичного доступа в связи с обращением правообладателя."));
                    alert.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showErrorVK = false;
                            showAds();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling clears the flag but, unlike the button, shows no ad.
                            showErrorVK = false;
                        }
                    }).show();
                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        try {
            // Pops the framework manager's back stack. Fragments added through add live in the
            // support manager, whose back stack super.onBackPressed handles. Any failure rebuilds
            // the root.
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        }catch (Throwable e){
            init();
            showAds();
        }
    }

    public void hideAds(){
        // Goes through add, so an ad is offered before AdsFragment appears.
        add(AdsFragment.newInstance());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // After super has saved state, the reflective call clears the framework manager's
            // saved flag. Any failure shows an ad.
            invokeFragmentManagerNoteStateNotSaved();
        }catch (Throwable e){
            showAds();
        }
    }
}
