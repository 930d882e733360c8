package dev.garsator.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.ChatVK;
import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.OwnerVK;
import dev.garsator.music.API.UserVK;

import java.util.ArrayList;

/**
 * Sends a track as a message: the conversation peers are asked for first (their reply fills the
 * API's maps), then a picker of the known users, groups and chats, then messages.send with the
 * audio attachment. Cancel sends nothing.
 */
public class ShareItem {

    /**
     * The peers are asked for off the UI thread. The picker is always built back on the UI thread,
     * whether or not the request succeeded.
     */
    public static void newInstance(final Activity activity, final AudioVK audioVK) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // As APIGet.getDialogs asks; a failure still opens the picker with what is known.
                try {
                    API.Params params = new API.Params("execute");
                    params.put("code", VKExecutes.getDialogs());
                    params.put("wifi", 1);
                    params.put("offset", 0);
                    API.getInstance().get(params);
                } catch (Throwable ignored) {
                }
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been left while the peers were asked for.
                        if (!activity.isFinishing()) show(activity, audioVK);
                    }
                });
            }
        }).start();
    }

    private static void show(final Activity activity, final AudioVK audioVK) {
        // A row's position in the picker indexes this list, because the adapter is built from the
        // same list.
        final ArrayList<OwnerVK> owners = new ArrayList<>();
        for (UserVK userVK : API.getInstance().users.values()) owners.add(new OwnerVK(userVK));
        for (GroupVK groupVK : API.getInstance().groups.values()) owners.add(new OwnerVK(groupVK));
        for (ChatVK chatVK : API.getInstance().chats.values()) owners.add(new OwnerVK(chatVK));

        RecyclerListView list = new RecyclerListView(activity, null);
        // Keeps the dialog 200dp tall even when no users, groups or chats are known yet.
        list.setMinimumHeight(UI.dp(200));
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ShareAdapter(owners));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Поделиться")
                .setView(list)
                .setNegativeButton("Отмена", null)
                .show();

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Dismissed before sending. send runs on its own thread and does not need the
                // dialog.
                dialog.dismiss();
                send(owners.get(position), audioVK);
            }
        });
    }

    private static void send(final OwnerVK owner, final AudioVK audioVK) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // owner.id is already a peer id: user, -group or 2000000000 + chat.
                    API.Params params = new API.Params("messages.send");
                    params.put("peer_id", owner.id);
                    // The attachment reads "audio" + owner id + "_" + track id, e.g. ownerId 100
                    // and id 5 give "audio100_5".
                    params.put("attachment", "audio" + audioVK.ownerId + "_" + audioVK.id);
                    API.getInstance().get(params);
                    result = "Отправлено: " + owner.name;
                } catch (Throwable e) {
                    result = "Не удалось отправить";
                }
                final String text = result;
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The application context is used because the activity may be gone by the
                        // time the send finishes.
                        Toast.makeText(Application.applicationContext, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
