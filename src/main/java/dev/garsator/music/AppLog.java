/*
 * Sends debug output to the Android log and diagnostic logs to the server. e, apiUrl and
 * apiResponse write to the Android log. apiUrl and apiResponse share a request counter, so each
 * response line carries the number of the last URL logged. addLog stores a line through APIGet.
 * sendLogs and sendLog each build a header of package name, version and SDK level and post it as
 * execute.sendLog from a new background thread. On a good reply sendLogs deletes the sent logs and
 * shows a toast, while a failed sendLog is reported as an Answers custom event.
 */
package dev.garsator.music;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dev.garsator.music.API.API;

import java.util.ArrayList;

public class AppLog {
    public static int logsCount = 0;
    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    /**
     * Only apiUrl increments this, and apiResponse prints its current value. If two URLs are
     * logged and then a response arrives, the response is printed as "2: ...".
     */
    private static int id = 0;

    public static void apiUrl(String url) {
        id++;
        android.util.Log.d("APILog", id + ": " + url);
    }

    public static void apiResponse(String response) {
        android.util.Log.d("APILog", id + ": " + response);
    }

    public static void addLog(String className, String method, String log) {
        APIGet.getInstance().addLog(String.valueOf(className), method + " : " + log);
    }

    public static void sendLogs(Context context, String className, ArrayList<String> logs){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "PackageName: " + Application.applicationContext.getPackageName();
                message += "\n\rVerison: 1.5";
                message += "\n\rSDK: " + Build.VERSION.SDK_INT;
                message += "\n\rClassName: " + className;
                message += "\n\r";

                // At most the first 1000 entries go into the message. Each entry is followed by
                // the same CR/LF separator used in the header.
                for(int i = 0; i < Math.min(logs.size(), 1000);++i){
                    message += logs.get(i);
                    message += "\n\r";
                }

                // The request is built only after the whole message text is ready, so the upload
                // is a single call.
                API.Params params = new API.Params("execute.sendLog");
                params.put("app_ver", 6);
                params.put("text", message);
                try {
                    // A reply without a response key counts as a failure: throwing it sends
                    // control to the same catch that handles network exceptions.
                    if (!API.getInstance().get(params).has("response")) throw new Throwable();
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Deletion happens only after a successful reply and runs on the UI
                            // thread. The count passed is the full size of the logs list.
                            APIGet.getInstance().deleteLogs(className, logs.size());
                            try {
                                // Any failure while showing the toast is swallowed, so the
                                // callback cannot crash the UI thread.
                                Toast.makeText(context, "Мы получили Ваши логи.", Toast.LENGTH_LONG).show();
                            }catch (Throwable ignore){}
                        }
                    });
                } catch (Throwable e) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Failure toast shown on the UI thread. The stored logs are left
                                // in place, so a later call can send them again.
                                Toast.makeText(context, "Логи не отправились. Попробуйте позже, или напишите нам в группу!", Toast.LENGTH_LONG).show();
                            }catch (Throwable ignore){}
                        }
                    });
                }
            }
        }).start();
    }

    public static void sendLog(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                API.Params params = new API.Params("execute.sendLog");
                params.put("app_ver", 6);

                // Unlike sendLogs, the message is a single line appended after the header, with no
                // class name.
                String message = "PackageName: " + Application.applicationContext.getPackageName();
                message += "\n\rVerison: 1.5";
                message += "\n\rSDK: " + Build.VERSION.SDK_INT;
                message += "\n\r" + msg;
                params.put("text", message);
                try {
                    // As in sendLogs, a reply without a response key is turned into a thrown
                    // failure.
                    if (!API.getInstance().get(params).has("response")) throw new Throwable();
                } catch (Throwable e) {
                    try {
                        // The fallback event carries only msg, without the header. Errors from
                        // Answers itself are ignored.
                        Answers.getInstance().logCustom(new CustomEvent("Error").putCustomAttribute("msg", msg));
                    }catch (Throwable ignore){}
                }
            }
        }).start();
    }
}
