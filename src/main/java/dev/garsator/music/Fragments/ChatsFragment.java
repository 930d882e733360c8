/*
 * Shows the signed-in user's chat dialogs in a pull-to-refresh list under a themed toolbar, or a
 * login button when the chats API reports no session. onCreateView inflates the layout and sizes
 * the toolbar, which onActivityCreated then uses, so the view must exist before the list, the
 * refresh view and the button are wired. Dialogs are fetched on an AsyncTask that calls
 * ChatsAPI.list and hands the parsed ChatDialog objects to DialogsAdapter, and the task field
 * keeps at most one fetch alive at a time. Tapping a dialog asks the hosting activity, through
 * FragmentListener, to push a ChatFragment for it.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import dev.garsator.music.API.API;
import dev.garsator.music.Adapters.DialogsAdapter;
import dev.garsator.music.AppTheme;
import dev.garsator.music.LoginChats;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;
import dev.garsator.music.UI;
import dev.garsator.music.chats_sdk.ChatsAPI;
import dev.garsator.music.chats_sdk.chat_model.ChatDialog;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChatsFragment extends Fragment {
    
    private RecyclerListView list;
    private SwipeRefreshLayout refresh;
    private DialogsAdapter adapter;
    private Button login_chats;
    /**
     * The dialogs fetch in flight, if any. getDialogs cancels it before starting another, and a
     * cancelled AsyncTask skips onPostExecute, so a stale page never reaches the adapter.
     */
    private AsyncTask task;
    private Toolbar bar;
    
    /**
     * Set only when the hosting activity implements FragmentListener and null otherwise. The back
     * button checks for null, and the item click leaves a null to its catch.
     */
    private FragmentListener fragmentListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            fragmentListener = (FragmentListener)activity;
        }
    }

    private LinearLayoutManager layoutManager;
    
    @Override
    public void onActivityCreated(Bundle data) {
        super.onActivityCreated(data);
        // Keeps this instance across activity re-creation, so these fields outlive a rotation
        // while the views are rebuilt.
        setRetainInstance(true);
        adapter = new DialogsAdapter();
        list = (RecyclerListView)findViewById(R.id.list);
        list.setItemAnimator(null);
        list.setInstantClick(true);
        list.setLayoutAnimation(null);
        list.setAdapter(adapter);
        // Predictive item animations are turned off, matching the null item animator set above.
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        
        refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.colorPrimary);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from offset 0 with update set, which DialogsAdapter.addItems
                // receives as its second argument.
                getDialogs(0, true);
            }
        });
        
        login_chats = (Button)findViewById(R.id.login_chats);
        // Signed in meanwhile (the login screen returned), the tap shows the list; else it opens
        // the login screen again.
        login_chats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatsAPI.instance().isLogin()) setLogin();
                else getActivity().startActivityForResult(new Intent(getContext(), LoginChats.class), 8484);
            }
        });
        
        // bar was assigned in onCreateView, which runs before this method.
        bar.setTitle(Html.fromHtml("<font color=\"#ffffff\">Общие чаты</font>"));
        bar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        bar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentListener!=null) fragmentListener.remove(ChatsFragment.this);
            }
        });
        
        // With no session, the login screen opens right away with request code 8484, the same code
        // the button uses. Because it is started through getActivity(), the result goes to the
        // activity and not to this fragment.
        if (ChatsAPI.instance().isLogin()) {
            login_chats.setVisibility(View.GONE);
            refresh.setVisibility(View.VISIBLE);
            getDialogs(0, false);
        } else {
            getActivity().startActivityForResult(new Intent(getContext(), LoginChats.class), 8484);
            login_chats.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
        }
        
        list.setClick(true);
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Any failure here, such as a position past the adapter's items or a null
                    // fragmentListener, is caught and the tap does nothing.
                    ChatDialog dialog = adapter.items.get(position);
                    fragmentListener.add(ChatFragment.newInstance(dialog.id, dialog.title));
                } catch (Throwable e) {

                }
            }
        });
        
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle data) {
        super.onCreateView(inflater, container, data);
        View view = null;
        try {
            view = inflater.inflate(R.layout.chats_page, container, false);
            view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
            bar = (Toolbar)view.findViewById(R.id.bar);
            int height = 0;
            // A known status bar height is added to the bar height and applied as top padding. For
            // example, if UI.dp(56) gives 112 and statusBarHeight is 48, the bar is 160 tall with
            // 48 of padding, and the refresh view gets a 160 top margin so it starts below the
            // bar.
            if (UI.statusBarHeight != 0) {
                height = UI.dp(56) + UI.statusBarHeight;
                bar.setPadding(0, UI.statusBarHeight, 0, 0);
            } else {
                height = UI.dp(56);
            }
            bar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            View refreshView = view.findViewById(R.id.refresh);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, height, 0,  0);
            refreshView.setLayoutParams(params);
        } catch (Throwable e) {
            // On any inflate or layout failure, a reInitFragments notification is posted and null
            // is returned, which leaves the fragment without a view.
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
            view = null;
        }
        return view;
    }

    private void getDialogs(final int offset, final boolean update) {
        if (task!=null) {
            task.cancel(true);
        }
        // The spinner is switched on through post, so the change runs from the view's message
        // queue on the UI thread.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });

        task = new AsyncTask<Void, Void, ArrayList<ChatDialog>>() {
            @Override
            public void onPostExecute(ArrayList<ChatDialog> items) {
                super.onPostExecute(items);
                // Runs on the UI thread with whatever items were parsed. An empty list still
                // reaches the adapter, and the spinner is stopped either way.
                adapter.addItems(items, update);
                refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(false);
                    }
                });
            }

            @Override
            protected ArrayList<ChatDialog> doInBackground(Void... p1) {
                ArrayList<ChatDialog> items = new ArrayList<ChatDialog>();
                API.Params params = new API.Params("getDialogs");
                params.put("offset", offset);
                JSONArray array = ChatsAPI.instance().list(params);
                // Each element is parsed on its own. One that throws is logged and skipped, so a
                // bad entry drops only itself from the page.
                for (int i=0; i<array.length(); i++) {
                    try {
                        items.add(new ChatDialog(array.getJSONObject(i)));
                    } catch (Throwable t) {
                        Log.e("ErrorParse", String.valueOf(t));
                    }
                }
                return items;
            }

        }.execute();
    }

    public static ChatsFragment newInstance() {
        return new ChatsFragment();
    }

    /**
     * Relies on getView(), so it works only after onCreateView has returned a non-null view.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }
    
    private void setLogin() {
        // Refreshes the profile in the background, then shows the list and loads the first page
        // whatever setMeInfo returned.
        login_chats.setText("Загрузка...");
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... p1) {
                return ChatsAPI.instance().setMeInfo();
            }

            @Override
            public void onPostExecute(Boolean bool) {
                super.onPostExecute(bool);
                login_chats.setVisibility(View.GONE);
                refresh.setVisibility(View.VISIBLE);
                getDialogs(0, false);
            }

        }.execute();
    }
}
