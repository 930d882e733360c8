/*
 * Shows one chat room from the chats API. onCreateView builds the toolbar and the content frame;
 * onActivityCreated wires the list, adapter and input and starts the first load. Each finished
 * load posts a poll five seconds later that fetches the first page again and passes it to the
 * adapter's addItems. onDestroyView removes the pending poll and cancels the running load. Sending
 * goes through withOptions, which sets the anon, text-size and timer fields; sendText or
 * selectPhoto then copies those fields and sends in the background, and each sent message is
 * appended through add.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.ActivityHelper;
import dev.garsator.music.Adapters.MessagesAdapter;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.InputView;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;
import dev.garsator.music.UI;
import dev.garsator.music.chats_sdk.ChatUploadPhoto;
import dev.garsator.music.chats_sdk.ChatsAPI;
import dev.garsator.music.chats_sdk.chat_model.ChatMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One chat room: its messages, newest at the bottom, polled every few seconds, and the input bar
 * that sends text or a photo. A long press on send or photo first asks for the options.
 */
public class ChatFragment extends Fragment {

    /**
     * Milliseconds from the end of one load to the start of the next.
     */
    private static final long POLL_DELAY = 5000;

    /**
     * From the "id" argument; used as the chat id by both the load and the send calls.
     */
    private int chatId;
    private RecyclerListView list;
    private MessagesAdapter adapter;
    private InputView input;
    private Toolbar bar;
    /**
     * Holds only the newest load, which onDestroyView cancels; send tasks are not kept here.
     */
    private AsyncTask task;

    /**
     * Set in onAttach only if the activity implements FragmentListener; otherwise the back arrow
     * does nothing.
     */
    private FragmentListener fragmentListener = null;

    /** Options of the message being sent; set by the long-press dialog, reset for a plain send. */
    private boolean anon;
    private int textSize;
    private int timeDelete;

    /**
     * A single instance, so cancelRunOnUIThread in onDestroyView can remove the pending post.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            getMessages(true);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            fragmentListener = (FragmentListener)activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle data) {
        super.onActivityCreated(data);
        // The arguments must hold "id" and "title", as newInstance puts them.
        chatId = getArguments().getInt("id");
        adapter = new MessagesAdapter(chatId);
        list = (RecyclerListView)findViewById(R.id.list);
        // No item animator, so whole-list replacements and appends show without animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        // bar was found in onCreateView, which runs before this method.
        bar.setTitle(getArguments().getString("title"));
        bar.setTitleTextColor(Color.WHITE);
        bar.setSubtitleTextColor(Color.WHITE);
        bar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        bar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentListener!=null) fragmentListener.remove(ChatFragment.this);
            }
        });

        input = (InputView)findViewById(R.id.chat_input);
        input.init();
        input.setOnTextSend(new InputView.OnTextSend() {
            @Override
            public void onSend(final String text, boolean longclick) {
                withOptions(longclick, new Runnable() {
                    @Override
                    public void run() {
                        sendText(text);
                    }
                });
            }

            @Override
            public void onSelectPhoto(final String text, boolean longclick) {
                withOptions(longclick, new Runnable() {
                    @Override
                    public void run() {
                        selectPhoto(text);
                    }
                });
            }
        });

        // Shown once: where the options are.
        if (AppSettings.getInstance().isChatHelp()) {
            // Marked as shown before the dialog opens, so the hint appears once even if it is
            // dismissed without a tap.
            AppSettings.getInstance().setChatHelp();
            new AlertDialog.Builder(getActivity())
                    .setTitle("Чат")
                    .setMessage("Удерживайте кнопку отправки или фото, чтобы выбрать размер текста, анонимность или удаление сообщения по таймеру.")
                    .setPositiveButton("Понятно", null)
                    .show();
        }

        getMessages(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle data) {
        super.onCreateView(inflater, container, data);
        View view = null;
        try {
            // Any failure here posts reInitFragments and returns no view.
            view = inflater.inflate(R.layout.chat_fragment, container, false);
            view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
            bar = (Toolbar)view.findViewById(R.id.bar);
            int height = UI.dp(56);
            // As in ChatsFragment: the bar grows by the status bar and the content starts under it.
            if (UI.statusBarHeight != 0) {
                height += UI.statusBarHeight;
                bar.setPadding(0, UI.statusBarHeight, 0, 0);
            }
            bar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The top margin equals the bar's full height, for example 168px at 3x density plus a
            // 72px status bar gives 240px, so the content starts below the bar.
            params.setMargins(0, height, 0, 0);
            view.findViewById(R.id.chat_content).setLayoutParams(params);
        } catch (Throwable e) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
            view = null;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) also keeps the cancelled load's onPostExecute from running, so no new poll
        // is scheduled after this view is gone.
        Helper.cancelRunOnUIThread(poll);
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * The first load replaces the list; a poll appends only the messages not shown yet. The next
     * poll is scheduled when a load ends.
     */
    private void getMessages(final boolean update) {
        // Replaces task each time, so only the newest load can be cancelled.
        task = new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {
            @Override
            protected ArrayList<ChatMessage> doInBackground(Void... p1) {
                ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
                API.Params params = new API.Params("getMessages");
                params.put("id", chatId);
                // Always offset 0: each poll asks for the first page again rather than for
                // messages after a given one.
                params.put("offset", 0);
                // A blocking call, which is why it runs here on the background thread.
                JSONArray array = ChatsAPI.instance().list(params);
                for (int i=0; i<array.length(); i++) {
                    // A message that fails to parse is logged and skipped; the others still load.
                    try {
                        items.add(new ChatMessage(array.getJSONObject(i)));
                    } catch (Throwable t) {
                        Log.e("ErrorParse", String.valueOf(t));
                    }
                }
                return items;
            }

            @Override
            public void onPostExecute(ArrayList<ChatMessage> items) {
                super.onPostExecute(items);
                // If the view is gone, this returns before the next poll is posted, which stops
                // polling.
                if (getView() == null) {
                    return;
                }
                if (update) {
                    // The reply is newest first; addItems appends at the bottom, oldest first.
                    ArrayList<ChatMessage> newItems = new ArrayList<ChatMessage>();
                    for (ChatMessage item : items) {
                        // Inserting each item at index 0 reverses the order, so [c, b, a] becomes
                        // [a, b, c].
                        newItems.add(0, item);
                    }
                    add(newItems);
                } else {
                    adapter.setItems(items);
                    scrollDown();
                }
                // Posted after each load finishes, so polls follow one another rather than running
                // on a fixed timer.
                Helper.runOnUIThread(poll, POLL_DELAY);
            }
        }.execute();
    }

    private void add(ArrayList<ChatMessage> items) {
        // Scrolls only if addItems actually grew the list, so a poll with nothing new keeps the
        // user's position.
        int count = adapter.getItemCount();
        adapter.addItems(items);
        if (adapter.getItemCount() != count) {
            scrollDown();
        }
    }

    private void scrollDown() {
        // An empty list has no last position to scroll to.
        if (adapter.getItemCount() != 0) {
            list.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * A plain send goes without options; a long press asks for them first.
     */
    private void withOptions(boolean longclick, final Runnable send) {
        // Reset first, so options from an earlier long press do not carry into a plain send.
        anon = false;
        textSize = 0;
        timeDelete = 0;
        if (!longclick) {
            send.run();
            return;
        }
        // All three boxes start unchecked; the array records the taps until Send reads them.
        final boolean[] checked = new boolean[3];
        new AlertDialog.Builder(getActivity())
                .setTitle("Отправить")
                .setMultiChoiceItems(new String[]{"Анонимно", "Крупный текст", "Удалить через минуту"}, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        anon = checked[0];
                        // 22 for large text and 60 for the timer; 0 means the option is off.
                        // Cancel leaves the fields reset and sends nothing.
                        textSize = checked[1] ? 22 : 0;
                        timeDelete = checked[2] ? 60 : 0;
                        send.run();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void sendText(final String text) {
        // Copied now, so a later withOptions call cannot change what this send uses while it runs.
        final boolean _anon = anon;
        final int _textSize = textSize;
        final int _timeDelete = timeDelete;
        new AsyncTask<Void, Void, ChatMessage>() {
            @Override
            protected ChatMessage doInBackground(Void... p1) {
                // Blocking; a null result makes sent() show the failure toast.
                return ChatsAPI.instance().sendMessage(text, chatId, _anon, _textSize, _timeDelete);
            }

            @Override
            public void onPostExecute(ChatMessage message) {
                super.onPostExecute(message);
                sent(message);
            }
        }.execute();
    }

    private void sent(ChatMessage message) {
        // Shared end of the text and photo sends; results that arrive after the view is gone are
        // dropped.
        if (getView() == null) {
            return;
        }
        if (message == null) {
            Toast.makeText(getContext(), "Сообщение не отправлено", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
        // Goes through add, so the list scrolls down when the adapter takes the message.
        items.add(message);
        add(items);
    }

    /**
     * Picks an image, copies it to the cache (the upload takes a file path) and sends it with the
     * typed text as its caption.
     */
    private void selectPhoto(final String text) {
        // Copied before the picker opens, as in sendText, because the fields may change while the
        // user picks.
        final boolean _anon = anon;
        final int _textSize = textSize;
        final int _timeDelete = timeDelete;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ActivityHelper.startActivityForResult(intent, new ActivityHelper.OnResultActivity() {
            @Override
            public void onActivityResult(final Intent data) {
                final Uri uri = data.getData();
                // No picked Uri, or no activity any more, ends without sending or a toast.
                if (uri == null || getActivity() == null) {
                    return;
                }
                // Held here because getActivity may return null later, while the copy thread runs.
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = null;
                        try {
                            // The extension comes from the content's MIME type and falls back to
                            // jpg when it is unknown.
                            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
                            // Fixed name, so each photo overwrites the previous copy.
                            File file = new File(Helper.getCacheDir(), "chat_photo." + (ext == null ? "jpg" : ext));
                            InputStream in = activity.getContentResolver().openInputStream(uri);
                            OutputStream out = new FileOutputStream(file);
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                            in.close();
                            out.close();
                            // path is set only after the whole copy succeeds; any failure is
                            // logged and leaves it null.
                            path = file.getAbsolutePath();
                        } catch (Throwable e) {
                            Log.e("ChatPhoto", String.valueOf(e));
                        }
                        final String _path = path;
                        // Back on the UI thread, since sent and sendPhoto touch views.
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_path == null) {
                                    sent(null);
                                } else {
                                    sendPhoto(_path, text, _anon, _textSize, _timeDelete);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private void sendPhoto(String path, String text, boolean anon, int textSize, int timeDelete) {
        ChatUploadPhoto.send(path, text, chatId, anon, textSize, timeDelete, new ChatUploadPhoto.OnSendPhoto() {
            @Override
            public void onStart() {
                // The subtitle shows the upload state until onFinish clears it.
                bar.setSubtitle("Загрузка фото...");
            }

            @Override
            public void onProgress(final int progress) {
                // Comes from the upload thread.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setSubtitle("Загрузка фото " + progress + "%");
                    }
                });
            }

            @Override
            public void onFinish(ChatMessage message) {
                bar.setSubtitle(null);
                sent(message);
            }
        });
    }

    /**
     * Puts the "id" and "title" arguments that onActivityCreated reads.
     */
    public static ChatFragment newInstance(int dialogId, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", dialogId);
        bundle.putString("title", title);
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(bundle);
        return chatFragment;
    }

    private View findViewById(int id) {
        // Works only between onCreateView and onDestroyView, while getView is not null.
        return getView().findViewById(id);
    }
}
