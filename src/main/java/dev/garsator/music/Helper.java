/*
 * Static helpers for the music app. They find storage paths, start audio downloads through the
 * system DownloadManager, post work to the UI thread, control the keyboard and clipboard, check
 * the network and installed apps, clean up text, and format durations, sizes, dates and counts in
 * Russian. Many methods read Application.applicationContext or Application.applicationHandler, so
 * those must be set before such calls. androidDownloader records each download it starts in the
 * shared downloades map, which isDownload reads. getFolders collects save-folder candidates on a
 * worker thread and returns them on the UI thread through runOnUIThread.
 */
package dev.garsator.music;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("CanBeFinal")
public class Helper {

    /**
     * Maps each DownloadManager id returned by enqueue to the audio it downloads.
     * androidDownloader and isDownload look up by value, so the AudioVK equals method decides what
     * counts as the same track. This class only adds entries.
     */
    public static ArrayMap<Long, AudioVK> downloades = new ArrayMap<>();
    /**
     * Splits an absolute path into its folder names; getStorageDirectories uses it to take the
     * last path segment.
     */
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    /**
     * A new Throwable's trace starts at this method on every runtime, so index 1 is the caller's
     * line.
     */
    public static int getLineNumber() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    /**
     * Asks for the soft keyboard with SHOW_IMPLICIT. A null view is ignored and any failure is
     * swallowed, so a missing input service does nothing.
     */
    public static void showKeyboard(View view) {
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception e) {}
        }
    }

    /**
     * Builds a de-duplicated set of storage roots from the EXTERNAL_STORAGE, SECONDARY_STORAGE and
     * EMULATED_STORAGE_TARGET environment variables. The array order follows HashSet iteration,
     * not the order the roots were found. A Throwable at any point returns whatever was gathered
     * so far.
     */
    @SuppressWarnings("ConstantConditions")
    public static String[] getStorageDirectories() {
        Set<String> rv = new HashSet<>();
        try {
            String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
            // Without an emulated target, the external storage variable is used, or
            // /storage/sdcard0 if that is empty too.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage))
                    rv.add("/storage/sdcard0");
                else
                    rv.add(rawExternalStorage);
            } else {
                final String rawUserId;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rawUserId = "";
                } else {
                    // On multi-user releases the user id is the last path segment when it is
                    // numeric, e.g. /storage/emulated/0 gives "0", so the root becomes the target
                    // plus /0.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String[] folders = DIR_SEPORATOR.split(path);
                    String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {}
                    rawUserId = isDigit ? lastFolder : "";
                }
                if (TextUtils.isEmpty(rawUserId))
                    rv.add(rawEmulatedStorageTarget);
                else
                    rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
            if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                // File.pathSeparator is ":" on Android, so "/a:/b" adds both /a and /b.
                String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                Collections.addAll(rv, rawSecondaryStorages);
            }
        } catch (Throwable ignored){}

        // Emptied when every lookup failed; the result is then a zero-length array, never null.
        return rv.toArray(new String[rv.size()]);
    }

    /**
     * Matches the first run of digits and minus signs; parseInt uses it to pull a number out of
     * mixed text.
     */
    public static Pattern pattern = Pattern.compile("[\\-0-9]+");

    /**
     * Returns the text after the last "/". For example "/music/a/song.mp3" gives "song.mp3",
     * "a/b/" gives "b" because split drops trailing empty parts, and a path with no slash comes
     * back whole. A null path throws inside the try, so the result is the string "null".
     */
    public static String getFileName(String path){
        String fileName;
        try {
            String[] parts = path.split("/");
            fileName = parts[Math.abs(parts.length - 1)];
        }catch (Throwable ignored){
            fileName = String.valueOf(path);
        }
        return fileName;
    }

    public static AudioVK checkFile(AudioVK audioVK) {
        return null;
    }

    public static String getSDFolder() {
        return null;
    }

    /**
     * Shows a non-cancelable progress dialog, then builds the folder list on a new thread. It
     * dismisses the dialog and passes the list as a String[] to onAPIResult on the UI thread. Each
     * entry is added only if no equal entry is already in the list, and each optional lookup has
     * its own catch, so one failing source never drops the others.
     */
    public static void getFolders(final Context context, final API.OnAPIResult onAPIResult) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Сек", false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String folderPath, secondFolderPath;
                final ArrayList<String> titles = new ArrayList<>();
                try{
                    // An unset SECONDARY_STORAGE makes new File(null) throw, which falls back to
                    // the primary external storage directory.
                    File folder = new File(System.getenv("SECONDARY_STORAGE"));
                    folderPath = (!folder.canWrite()) ? Environment.getExternalStorageDirectory().toString() : folder.toString();
                }catch (Throwable t){
                    folderPath = Environment.getExternalStorageDirectory().toString();
                }

                try{
                    File folder = new File(System.getenv("EXTERNAL_STORAGE"));
                    secondFolderPath = (!folder.canWrite()) ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() : folder.toString();
                }catch (Throwable t){
                    // The fallback is new File(""), whose toString is the empty string.
                    secondFolderPath = new File("").toString();
                }
                File directory = new File(folderPath),
                        folder = new File(secondFolderPath);

                // An unwritable candidate is replaced by getFilesDirFixed, so the first two
                // entries point at writable places when possible.
                if (!directory.canWrite())
                    folderPath = Helper.getFilesDirFixed().toString();
                if (!folder.canWrite())
                    secondFolderPath = Helper.getFilesDirFixed().toString();

                // If both candidates collapsed to the same folder, the second becomes the absolute
                // form of the empty path, which is the process working directory.
                if (secondFolderPath.equals(folderPath))
                    secondFolderPath = new File("").getAbsolutePath();

                titles.add(folderPath);
                if (titles.indexOf(secondFolderPath) == -1)
                    titles.add(secondFolderPath);
                // On Lollipop and later, this label entry is added instead of a path. The caller
                // has to recognise it as a choice that opens a picker.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    titles.add("Системный выборщик");
                try {
                    String sd = getSDFolder();
                    if (sd != null) {
                        if (titles.indexOf(sd) == -1) {
                            titles.add(sd);
                        }
                    }
                }catch (Throwable ignored) {}
                try {
                    String dir = ContextCompat.getDataDir(context).getAbsolutePath();
                    if (titles.indexOf(dir) == -1) {
                        titles.add(dir);
                    }
                } catch (Throwable ignored) {}
                try {
                    // Index 0 is the primary volume's app-specific Music folder. Index 1 exists
                    // only when a second volume is present; otherwise the index throws and is
                    // ignored.
                    String dir = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MUSIC)[0].getAbsolutePath();
                    if (titles.indexOf(dir) == -1) {
                        titles.add(dir);
                    }
                } catch (Throwable ignored) {}
                try {
                    String dir = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MUSIC)[1].getAbsolutePath();
                    if (titles.indexOf(dir) == -1) {
                        titles.add(dir);
                    }
                } catch (Throwable ignored) {}
                // The environment-derived roots come last, after dedup against everything already
                // listed.
                for (String dir : getStorageDirectories()) {
                    try {
                        if (titles.indexOf(dir) == -1) {
                            titles.add(dir);
                        }
                    } catch (Throwable ignored) {}
                }
                // The dialog and the callback are touched only from the UI thread. A failed
                // dismiss, for example when the window is already gone, still lets the result be
                // delivered.
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable ignored) {}
                        onAPIResult.onResult(titles.toArray(new String[titles.size()]));
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes every URL_PATTERN match and leaves surrounding text. For example "see example.com."
     * becomes "see .", because the pattern refuses to end on punctuation. A null text throws.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public static String removeLinks(String text){
        return URL_PATTERN.matcher(text).replaceAll("");
    }

    /**
     * Starts a DownloadManager download of audio.url into the public Downloads folder under
     * audio.getFileName(). A scanned download notifies on completion from Honeycomb on.
     * API.isFakeDownload skips everything, and any failure shows an error toast instead.
     */
    public static void androidDownloader(AudioVK audio) {
        if (!API.isFakeDownload)
            try {
                // An equal audio already in downloades is not enqueued twice; the user gets an
                // already-downloading toast.
                if (downloades.containsValue(audio)) {
                    Toast.makeText(Application.applicationContext, audio.getFileName().replace(".mp3", "") + " уже скачивается", Toast.LENGTH_SHORT).show();
                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audio.url));
                    request.setDescription("Загрузка");
                    request.setTitle(audio.getFileName().replace(".mp3", ""));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, audio.getFileName());
                    DownloadManager manager = (DownloadManager) Application.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    long id = manager.enqueue(request);
                    // Recording the id only after enqueue succeeds means a failed request is never
                    // reported by isDownload.
                    downloades.put(id, audio);
                    // Tells player listeners the track's download state changed, so views can show
                    // it as downloading.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audio);
                }
            } catch (Throwable e) {
                Toast.makeText(Application.applicationContext, "Ошибка загрузки", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * True from the moment androidDownloader enqueues an equal audio until that entry is removed
     * from downloades.
     */
    public static boolean isDownload(AudioVK audio){
        return downloades.containsValue(audio);
    }

    /**
     * Delay 0 uses post rather than postDelayed, so the runnable is queued behind work already on
     * the application handler.
     */
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * Вызов метода в UI потоке, с задержкой
     * @param  runnable метод, который нужно вызвать
     * @param delay задержка, в мс
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0)
            Application.applicationHandler.post(runnable);
        else
            Application.applicationHandler.postDelayed(runnable, delay);
    }

    /**
     * Compiles the pattern on every call and returns capture group 1 of the first match, or null
     * when nothing matches. The pattern needs at least one capturing group, since group(1) throws
     * otherwise. For example content "id=42;" with "id=(\\d+)" gives "42".
     */
    public static String extractPattern(final String content, final String pattern) {
        final Pattern compiledPattern = Pattern.compile(pattern);
        final Matcher matcher = compiledPattern.matcher(content);
        if (!matcher.find()) {
            return null;
        }
        final MatchResult matchResult = matcher.toMatchResult();
        return matchResult.group(1);
    }

    /**
     * Отмена вызыва метод в UI потоке
     * @param  runnable метод, который нужно убрать из очереди
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        // Matches by instance, so the caller must pass the same Runnable object it posted.
        Application.applicationHandler.removeCallbacks(runnable);
    }

    /**
     * Resolves through the application context, so it works without an Activity.
     */
    public static String getString(int resId) {
        return Application.applicationContext.getString(resId);
    }

    /**
     * Проверкаа установдено ли приложение
     * @param context текущий контекст
     * @param packageName пакет приложения для поиска (например, com.google.android.inputmethod.latin для Google Keyboard)
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            assert pm != null;
            // Only NameNotFoundException means not installed. Other exceptions from the package
            // manager are not caught here.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored){}
        return installed;
    }

    /**
     * @return есть ли активное подключение к интернету
     */
    public static boolean isNetworkOnline() {
        // Checks the active network first, then mobile, then Wi-Fi. Any exception, such as a
        // missing ConnectivityManager, leaves status at its starting value of true.
        boolean status = true;
        try{
            ConnectivityManager cm = (ConnectivityManager) Application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            @SuppressWarnings("ConstantConditions") NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && (netInfo.isConnectedOrConnecting() && netInfo.isAvailable())) {
                status= true;
            }else {
                // Reached when there is no active network or it is not usable; the mobile network
                // alone is enough if it is connecting.
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if(netInfo != null && netInfo.isConnectedOrConnecting())
                    status = true;
                else {
                    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    status = netInfo != null && netInfo.isConnectedOrConnecting();
                }
            }
        }
        catch(Exception e){}

        return status;
    }

    /**
     *
     * @param context текущий контекст
     * @param intent_action intent, который нужно проверить (например, android.content.Intent.ACTION_SEND)
     * @return поддерживает ли устройство данный intent
     */
    public static boolean isIntentAvailable(Context context, String intent_action) {
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = new Intent(intent_action);
            assert packageManager != null;
            // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, i.e. ones a
            // plain startActivity could reach.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
    }

    /**
     *
     * @param ctx текущий контекст
     * @param packageName пакет приложения
     * @return возвращает массив содержищий fingerprint сертификата приложения
     */
    public static String[] getCertificateFingerprint(Context ctx, String packageName) {
        // A null context or package manager skips the lookup and returns null. An exception, such
        // as an unknown package, returns an empty array instead.
        String[] fingerprints = null;
        try {
            if (ctx != null && ctx.getPackageManager() != null) {
              PackageInfo packageinfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                assert packageinfo.signatures != null;
                fingerprints = new String[packageinfo.signatures.length];

                int i = 0;
                for (Signature signature : packageinfo.signatures) {
                    // Each signing certificate is hashed with SHA-1 ("SHA") and written as
                    // uppercase hex, in the order the package manager lists the signatures.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    fingerprints[i++] = toHex(md.digest());
                }
            }
        } catch (Exception ignored) {
            fingerprints = new String[0];}
        return fingerprints;
    }

    /**
     * The width is two digits per byte with zero padding, so leading zero bytes survive. For
     * example the single byte 0x0A gives "%02X" and "0A", and a 20-byte SHA-1 digest always gives
     * 40 characters.
     */
    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Распределяет на пары список параметров
     * @param queryString список параметров, полученный при помощи {@link android.net.Uri#getQuery()}
     * @return массив содержащий пары "key" : "value"
     */
    @Nullable
    public static Map<String, String> explodeQueryString(@Nullable String queryString) {
        // A null query returns null rather than an empty map, so callers must check for null.
        if (queryString == null) {
            return null;
        }
        Map<String, String> map;
        // No percent-decoding is done. A repeated key keeps its last value, and an empty query
        // gives one entry with key "".
        String[] keyValuePairs = queryString.split("&");
        map = new HashMap<>(keyValuePairs.length);
        for (String keyValuePair : keyValuePairs) {
            // Only the first two pieces are kept, so "a=b=c" maps a to "b".
            String[] keyValueArray = keyValuePair.split("=");
            // A key with no value, or an empty one, maps to ""
            map.put(keyValueArray[0], keyValueArray.length > 1 ? keyValueArray[1] : "");
        }
        return map;
    }

    /**
     * Скрыть клавиатуру
     */
    public static void hideKeyboard(View view) {
        // Hides only while the input method is active. A null view is ignored and failures are
        // swallowed.
        if (view != null) try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {}
    }

    /**
     * Both bounds are inclusive. For example rand(3, 5) is nextInt(3) + 3, giving 3, 4 or 5. max
     * below min makes the bound non-positive, which nextInt rejects with IllegalArgumentException.
     */
    public static int rand(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Same inclusive rule, so values run from 1 to 534.
     */
    public static int rand() {
        return rand(1, 534);
    }

    /**
     * Seconds to minutes:seconds with no hour field. For example 125 gives "2:05" and 3700 gives
     * "61:40".
     */
    public static String duration(int duration){
        String time = "00:00";
        try {
            time = String.format("%d:%02d",
                    duration / 60, duration % 60);
        }catch (ArithmeticException ignored){}
        return time;
    }

    /**
     * Estimates kbit/s as bytes per second divided by 125, then rounds down to a multiple of 32
     * through integer division. For example 4,000,000 bytes over 250 s gives 16000, then 128, then
     * 4, then 128. A zero duration throws ArithmeticException and returns the default 128.
     */
    public static int bitrate(int duration, long size){
        int rate = 128;
        try {
            rate = Math.round(size / duration / 125 / 32) * 32;
        }catch (ArithmeticException ignored){}
        return rate;
    }

    /**
     * Same arithmetic with a long duration; zero again yields 128.
     */
    public static int bitrate(long duration, long size){
        int rate = 128;
        try {
            rate = Math.round(size / duration / 125 / 32) * 32;
        }catch (ArithmeticException ignored){}
        return rate;
    }

    /**
     * Uses strict greater-than at each binary unit, so exactly 1024 stays "1024 байт". GB and MB
     * get one decimal and localized unit strings. Kilobytes are truncated whole numbers, e.g. 1536
     * gives "1 кб".
     */
    public static String size(long size){
        String bit = "0";
        try {
            if (size > 1024 * 1024 * 1024) {
                bit = String.format("%.1f", size / (1024.0 * 1024 * 1024)) + " " + getString(R.string.gb);
            } else if (size > 1024 * 1024) {
                bit = String.format("%.1f", size / (1024.0 * 1024)) + " " + getString(R.string.mb);
            } else if (size > 1024) {
                bit = size / 1024 + " кб";
            } else {
                bit = size + " байт";
            }
        }catch (ArithmeticException ignored){}
        return bit;
    }

    /**
     * Scales a height to keep the aspect ratio at a new width, rounding up. For example 1920x1080
     * at width 640 gives koe 3.0 and 360.
     */
    public static int resize(int origin_w, int origin_h, int w) {
        double koe = (double) origin_w / w;
        // A zero original width makes koe 0. It is replaced by 1, so the height comes back
        // unchanged instead of dividing by zero.
        if ((int) Math.ceil(koe) == 0) koe = 1;
        return (int) Math.ceil(origin_h / koe);
    }

    /**
     * Форматирует дату в запись для списка записей
     * @param unixTime: дата в Unix time
     */
    public static String dateForFeed(Long unixTime) {
        // A null time returns the fixed string "1.5".
        if (unixTime == null) {
            return "1.5";
        }
        // unixTime is in seconds and is scaled to milliseconds before subtracting. A future time
        // gives a negative count and lands in the just-now branch.
        int minutesBeforeNow = (int) ((System.currentTimeMillis() - unixTime * 1000L) / 1000 / 60);
        if (minutesBeforeNow < 1) {
            return "только что";
        } else if (minutesBeforeNow >= 1 && minutesBeforeNow < 60) {
            // Picks the Russian plural form from the last digit. For example 21 gives "минуту", 23
            // gives "минуты", and 11 or 15 give "минут" through the 5 to 20 rule.
            int lastDigit = minutesBeforeNow % 10;
            if ((minutesBeforeNow >= 5 && minutesBeforeNow <= 20) || lastDigit == 0
                    || (lastDigit >= 5 && lastDigit <= 9)) {
                return minutesBeforeNow + " минут назад";
            } else if (lastDigit == 1) {
                return minutesBeforeNow + " минуту назад";
            } else if (lastDigit >= 2 && lastDigit <= 4) {
                return minutesBeforeNow + " минуты назад";
            } else {
                return minutesBeforeNow + " минут назад";
            }
        } else {
            // Whole hours, truncated; 24 or more hours falls through to an absolute date.
            int hoursBeforeNow = minutesBeforeNow / 60;
            if (hoursBeforeNow >= 1 && hoursBeforeNow < 24) {
                int lastDigit = hoursBeforeNow % 10;
                if ((hoursBeforeNow >= 5 && hoursBeforeNow <= 20) || lastDigit == 0
                        || (lastDigit >= 5 && lastDigit <= 9)) {
                    return hoursBeforeNow + " часов назад";
                } else if (lastDigit == 1) {
                    return hoursBeforeNow + " час назад";
                } else if (lastDigit >= 2 && lastDigit <= 4) {
                    return hoursBeforeNow + " часа назад";
                } else {
                    return hoursBeforeNow + " часа назад";
                }
            } else {
                // Uses the device's default locale for day and month names, with a new formatter
                // on each call.
                return new SimpleDateFormat("EEE, dd MMM yyyy в HH:mm")
                        .format(new Date(unixTime * 1000));
            }
        }
    }

    /**
     * Tints the EditText cursor by reaching TextView's private cursor resource and Editor's cursor
     * drawable array through reflection. It loads two copies of the drawable, tints each with
     * SRC_IN, and stores them back. On platform versions where a field is missing or typed
     * differently, the exception is swallowed and the cursor keeps its default look.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {}
    }

    /**
     * Requires the package to be installed, to answer the SDK_AUTH intent, and to have a first
     * signing certificate equal to the fixed SHA-1 hex value. The fingerprint lookup runs before
     * these checks, and an unknown package yields an empty array, so the length test fails.
     */
    public static boolean isVKApp(){
        String[] fingerprints = getCertificateFingerprint(Application.applicationContext, "com.vkontakte.android");
        return isAppInstalled(Application.applicationContext, "com.vkontakte.android") &&
                isIntentAvailable(Application.applicationContext, "com.vkontakte.android.action.SDK_AUTH")
                && fingerprints.length > 0 && fingerprints[0].equals("48761EEF50EE53AFC4CC9C5F10E6BDE7F8F5B82F");
    }

    /**
     * Case-insensitive, with a Cyrillic letter range in host labels and paths and the рф zone
     * allowed. The final lookbehind stops a match from ending on . , : ! ? or -, so sentence
     * punctuation after a link is left in the text.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(
            // protocol identifier
            "(?:http(?:s)?:\\/\\/)?" +
                    // host name
                    "(?:(?:[a-z\u0430-\u044f]|[a-z\u0430-\u044f0-9_-]{2,})\\.)+" +
                    // domain name
                    "(?:[a-z][a-z0-9-]{1,20}|рф)" +
                    // resource path
                    "(?:\\/[!a-z0-9\u0430-\u044f\u0451_z%~:\\.,-]*)*" +
                    // check for query
                    "(?:[\\?&#][a-z0-9\\[\\]_]*(?:=?[a-z0-9~\\._=,%\\|+!-]*))*" +
                    // check for end no punctuation
                    "(?<![\\.,:!?-])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Cuts to length characters and, unless the next character is a space, backs up to the last
     * space in the cut, then appends "...". For example "hello world foo" at 8 gives "hello wo",
     * then "hello", then "hello...".
     */
    public static String truncate(final String unTruncated, final int length) {
        try {
            String truncated = unTruncated;
            if (unTruncated.length() > length) {
                truncated = truncated.substring(0, length);
                // A cut with no space makes lastIndexOf return -1 and substring throw. The catch
                // then returns the original text untruncated, as it does for null input.
                if (unTruncated.charAt(length) != ' ') {
                    truncated = truncated.substring(0, truncated.lastIndexOf(" "));
                }
            }
            if (unTruncated.length() > length) {
                truncated = truncated + "...";
            }
            return truncated;
        } catch (Throwable ignored){}
        return unTruncated;

    }

    /**
     * Prefixes the number to one of three word forms chosen by Russian plural rules. For example
     * 21 gives titles[0], 3 gives titles[1], and 12 or 7 give titles[2]. The index math expects a
     * non-negative number.
     */
    public static String declOfNum(int number, String[] titles) {
    // Indexed by the last digit 0 to 4, with slot 5 used for digits 5 to 9.
    int[] cases = {2, 0, 1, 1, 1, 2};
    return number + " " + titles[(number % 100 > 4 && number % 100 < 20)
            ? 2
            : cases[(number % 10 < 5) ? number % 10 : 5]];
    }

    /**
     * Current time in whole Unix seconds, the same unit dateForFeed expects.
     */
    public static long getUnix(){
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns a directory for app files. The first choice is getCacheDir, which may be the
     * external cache. Otherwise it tries getFilesDir up to ten times, then dataDir/files, created
     * if needed, and finally a /data/data path built from the package name.
     */
    public static File getFilesDirFixed() {
        File donePAth = getCacheDir();
        if (null == donePAth) {
            for (int i = 0; i < 10; ++i) {
                donePAth = Application.applicationContext.getFilesDir();
                if (donePAth != null) {
                    break;
                }
            }
            if (null == donePAth) {
                try {
                    ApplicationInfo info = Application.applicationContext.getApplicationInfo();
                    donePAth = new File(info.dataDir, "files");
                    donePAth.mkdirs();
                } catch (Exception e) {
                    donePAth = new File("/data/data/" + Application.applicationContext.getPackageName() + "/files");
                }
            }
        }
        return donePAth;
    }

    /**
     * MEDIA_MOUNTED is "mounted", so startsWith also accepts the read-only "mounted_ro" state. An
     * unreadable state, left null, also tries the external cache. Returns null only when both the
     * external and the internal cache are unavailable.
     */
    public static File getCacheDir() {
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {}
        if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
            try {
                File externalCacheDir = Application.applicationContext.getExternalCacheDir();
                if (externalCacheDir != null) {
                    return externalCacheDir;
                }
            } catch (Exception e) {}
        }
        try {
            File cacheDir = Application.applicationContext.getCacheDir();
            if (cacheDir != null) {
                return cacheDir;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Uses the older text ClipboardManager before Honeycomb and a plain-text ClipData labelled
     * "msg" after. It confirms with a toast either way, showing an error toast on any failure.
     */
    public static void copyText(String text) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) Application.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) Application.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("msg", text);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(Application.applicationContext, "Скопировано", Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            Toast.makeText(Application.applicationContext, "Ошибка копирования", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the external storage root itself, so getCacheDir(File) always takes its first branch
     * and returns the .vkontakte/cache/audio folder under it.
     */
    public static File getVKCacheDir() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        return getCacheDir(dir);
    }

    /**
     * The root's path decides the layout: the external storage root uses the top-level hidden
     * folder, and any other root uses the package's Android/data cache path.
     */
    private static File getCacheDir(File rootDir) {
        return rootDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ? new File(rootDir, "/.vkontakte/cache/audio") : new File(rootDir, "/Android/data/com.vkontakte.android/files/cache/audio");
    }

    /**
     * With the network-state permission granted, true only when the Wi-Fi network exists and is in
     * the CONNECTED state. An exception counts as not connected.
     */
    public static boolean isConnectedToWiFi() {
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                ConnectivityManager cm = (ConnectivityManager) Application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isConnected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
                if (isConnected) {
                    return true;
                }
            } catch (Exception e) {}
            return false;
        }
        // without the permission the state is unknown, so Wi-Fi is assumed
        return true;
    }

    /**
     * Parses the first match of pattern. For example "abc-12x" gives -12. A null text, no match,
     * or an unparsable run such as "12-3" or a value beyond int range all return 0.
     */
    public static Integer parseInt (String content){
        Integer integer = 0;
        if (content != null) {
                try{
                    Matcher matcher = pattern.matcher(content);
                    if(matcher.find()){
                        String group = matcher.group(0);
                        integer = Integer.parseInt(group);
                    }
                }catch (Exception ignored){}
            }

        return integer;
    }
}
