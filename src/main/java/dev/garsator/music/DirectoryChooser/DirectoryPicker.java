/*
 * Lets the user browse the file system one folder at a time and returns the chosen folder's
 * absolute path as the CHOSEN_DIRECTORY extra. Each step into a subfolder or up to the parent
 * starts a new instance of this activity for result, so instances stack up. When one instance
 * returns a path, onActivityResult passes it to returnDir, which sets the result and finishes,
 * unwinding the chain back to the original caller. The start folder comes from a fallback chain of
 * storage locations and intent extras, and nothing is listed without write-storage permission.
 */
package dev.garsator.music.DirectoryChooser;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends ListActivity {

    /**
     * These are the intent extra keys; child pickers are started with the same three keys, so the
     * options carry down the chain.
     */
    public static final String START_DIR = "startDir";
    public static final String SHOW_HIDDEN = "showHidden";
    public static final String ONLY_DIRS = "onlyDirs";
    public static final String CHOSEN_DIRECTORY = "chosenDir";
    /**
     * This is the request code for child pickers; onActivityResult ignores any other code.
     */
    public static final int PICK_DIRECTORY = 777;

    /**
     * This is the folder shown by this instance, fixed in onCreate and used by the choose button
     * and goTop.
     */
    private File dir;

    private boolean showHidden = false;
    private boolean onlyDirs = true;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission the activity finishes at once without setting a result, so
        // the caller sees a cancellation.
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this, "Разрешите доступ к файлам", Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            Bundle extras = getIntent().getExtras();

            try
            {
                // If SECONDARY_STORAGE is unset, getenv returns null and the File constructor
                // throws, which the catch turns into the primary external storage.
                dir = new File(System.getenv("SECONDARY_STORAGE"));
                if (!dir.canWrite())
                {
                    dir = Environment.getExternalStorageDirectory();
                }
            }
            catch (Throwable t)
            {
                dir = Environment.getExternalStorageDirectory();
            }

            if (extras != null) {
                String preferredStartDir = extras.getString(START_DIR);
                showHidden = extras.getBoolean(SHOW_HIDDEN, false);
                onlyDirs = extras.getBoolean(ONLY_DIRS, true);
                // A requested start folder wins only if it exists and is a directory; otherwise
                // the default stays.
                if (!TextUtils.isEmpty(preferredStartDir)) {
                    File startDir = new File(preferredStartDir);
                    if (startDir.isDirectory()) {
                        dir = startDir;
                    }
                }

                // The sd_card flag is checked after START_DIR, so when it is set it overrides any
                // requested folder.
                if (extras.getBoolean("sd_card", false))
                {
                    dir = new File(System.getenv("EXTERNAL_STORAGE"));
                }
            }

            // Two more fallbacks apply if the chosen folder is not writable: the app's files
            // directory, then an empty-path File.
            if (!dir.canWrite())
            {
                dir = Helper.getFilesDirFixed();
            }

            if (!dir.canWrite())
            {
                dir = new File("");
            }

            setContentView(R.layout.chooser_list);

            View panel = findViewById(R.id.foldersBarList);
            // When a status-bar height is known, the panel is padded down by it and tinted with
            // the primary colour, so the toolbar sits below the status bar.
            if (UI.statusBarHeight != 0)
            {
                panel.setBackgroundColor(AppTheme.getInstance().colorPrimary());
                panel.setPadding(0, UI.statusBarHeight, 0, 0);
            }
            
            toolbar = (Toolbar) findViewById(R.id.foldersToolBar);
            toolbar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
            
            toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + dir.getAbsolutePath() + "</font>"));

            Button btnChoose = (Button) findViewById(R.id.btnChoose);

            String dirTitle = dir.getName();
            // getName is empty for the file-system root, so the button label falls back to a
            // slash.
            if (dirTitle.length() == 0) dirTitle = "/";
            btnChoose.setText("Выбрать '" + dirTitle + "'");
            btnChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnDir(dir.getAbsolutePath());
                }
            });

            ListView lv = getListView();
            lv.setTextFilterEnabled(true);

            // An unreadable folder shows a toast and gets no adapter, leaving the list empty.
            if (!dir.canRead()) {
                Context context = getApplicationContext();
                String msg = "Это закрытая папка. Выберите другую";

                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, msg, duration);
                toast.show();
            } else {
                ArrayList<File> foundFiles = new ArrayList<>();
                try {
                    // listFiles returns null when the folder cannot be listed; the resulting
                    // exception in filter is swallowed, leaving an empty list.
                    foundFiles = filter(dir.listFiles(), onlyDirs, showHidden);
                } catch (Throwable t) {}
                final ArrayList<File> files = foundFiles;

                String[] names = names(files);
                setListAdapter(new ArrayAdapter<>(this, R.layout.list_item, names));

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {

                        // An out-of-range position is caught here, but only an empty folder acts
                        // on it: with no entries the single row is the up entry, so the click goes
                        // up and posts the showAds notification.
                        try {
                            File file = files.get(position);
                        } catch (Throwable t) {
                            if (files.size() == 0) {
                                goTop();
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                                return;
                            }
                        }

                        if (position == 0) {
                            goTop();
                        } else {
                            try {
                                // Clicking a file rather than a folder does nothing; only folders
                                // can be entered.
                                if (!files.get(position - 1).isDirectory()) {
                                    return;
                                }
                            } catch (Throwable t) {}

                            // Row 0 is the "up" entry, so list rows are shifted by one
                            int newPosition = Math.abs(position - 1);

                            try {
                                if (!files.get(newPosition).isDirectory())
                                    return;
                            } catch (Throwable t) {}

                            Log.e("FolderSelect",String.valueOf(newPosition));

                            String path;

                            // If the entry cannot be read, the path falls back to the next entry
                            // and then to the first; when all of these fail, a closed-folder toast
                            // is shown.
                            try {
                                path = files.get(newPosition).getAbsolutePath();
                            }
                            catch (Throwable t) {

                                try
                                {
                                    path = files.get(newPosition + 1).getAbsolutePath();
                                }
                                catch (Throwable t1)
                                {
                                    try
                                    {
                                        path = files.get(0).getAbsolutePath();
                                    }
                                    catch (Throwable t2)
                                    {
                                        Toast.makeText(DirectoryPicker.this, "Это закрытая папка", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            }

                            File file = new File(path);

                            // Only writable folders are entered; a read-only one stays unopened
                            // and just shows a toast.
                            if (!file.canWrite())
                            {
                                Toast.makeText(DirectoryPicker.this, "Это закрытая папка", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Intent intent = new Intent(DirectoryPicker.this,
                                        DirectoryPicker.class);
                                intent.putExtra(DirectoryPicker.START_DIR,
                                        path);

                                intent.putExtra(DirectoryPicker.SHOW_HIDDEN,
                                        showHidden);
                                intent.putExtra(DirectoryPicker.ONLY_DIRS,
                                        onlyDirs);
                                // The child picker inherits the hidden-file and folder-only
                                // options, and its chosen path comes back through
                                // onActivityResult.
                                startActivityForResult(intent, PICK_DIRECTORY);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The body is empty and there is no super call, so nothing is written to the saved state
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;
        // A cancelled child, such as one closed with back, leaves this instance open at its own
        // folder, so browsing resumes here.
        if (requestCode == PICK_DIRECTORY && resultCode == Activity.RESULT_OK) {
            bundle = data.getExtras();
            String path = (String) bundle.get(DirectoryPicker.CHOSEN_DIRECTORY);
            returnDir(path);
        }
    }

    /**
     * Setting RESULT_OK before finish is what lets each parent picker's onActivityResult forward
     * the path further up.
     */
    private void returnDir(String path) {
        Intent result = new Intent();
        result.putExtra(CHOSEN_DIRECTORY, path);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Keeps only folders when onlyDirs is set and drops hidden entries unless showHidden is set,
     * then sorts by File's natural path order; file_list must not be null, since the for-each loop
     * would throw.
     */
    public ArrayList<File> filter(File[] file_list, boolean onlyDirs,
                                  boolean showHidden) {
        ArrayList<File> files = new ArrayList<>();
        for (File file : file_list) {
            if (onlyDirs && !file.isDirectory())
                continue;
            if (!showHidden && file.isHidden())
                continue;
            files.add(file);
        }
        Collections.sort(files);
        return files;
    }

    /**
     * Opens a picker on the parent folder by dropping the last path segment: /storage/emulated/0
     * splits into an empty first part plus three names, and joining the first three parts gives
     * /storage/emulated.
     */
    private void goTop() {
        String path = dir.getAbsolutePath();
        String[] folders = path.split("/");

        String newPath = "";
        // The empty part at index 0 adds nothing, so each later part brings its own leading slash.
        for (int i = 0; i < Math.abs(folders.length - 1); i++) {

            if (i == 0) {
                newPath += folders[i];
            } else {
                newPath += "/" + folders[i];
            }

        }

        path = newPath;

        Intent intent = new Intent(DirectoryPicker.this, DirectoryPicker.class);
        intent.putExtra(DirectoryPicker.START_DIR, path);
        intent.putExtra(DirectoryPicker.SHOW_HIDDEN, showHidden);
        intent.putExtra(DirectoryPicker.ONLY_DIRS, onlyDirs);
        startActivityForResult(intent, PICK_DIRECTORY);
    }

    /**
     * Builds the row labels with the up entry at index 0, so row i shows files[i - 1]; the array
     * is always one longer than files.
     */
    public String[] names(ArrayList<File> files) {
        String[] names = new String[files.size() + 1];
        int i = 1;
        names[0] = ".../ (Вверх)";
        for (File file : files) {
            names[i] = file.getName();
            i++;
        }
        return names;
    }
}
