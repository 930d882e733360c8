/*
 * Runs the app's main screen, where a drawer picks a section and one shared RecyclerListView shows
 * it. getList records the section in activeId and asks APIGet (or MusicPlayer, for the playlist)
 * to load it. Results come back as NotificationCenter events, and didReceivedNotification turns
 * them into the matching adapter, appending on later pages. Row taps are dispatched by adapter
 * type to playback, settings actions, owner pages or albums, and a mini player bar mirrors
 * MusicPlayer through updatePlayer. The fields activeId, loading and allList gate paging and drop
 * results for a section the user has already left.
 */
package dev.garsator.music.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appinvite.AppInviteInvitation;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.API.VK;
import dev.garsator.music.APIGet;
import dev.garsator.music.Adapters.AlbumsAdapter;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.EmptyAdapter;
import dev.garsator.music.Adapters.PagesAdapter;
import dev.garsator.music.Adapters.PostAdapter;
import dev.garsator.music.Adapters.ProgressAdapter;
import dev.garsator.music.Adapters.SelectAdapter;
import dev.garsator.music.Adapters.SettingsAdapter;
import dev.garsator.music.AppLog;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.AvatarView;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.ColorPickerView;
import dev.garsator.music.ColorsActivity;
import dev.garsator.music.DirectoryChooser.DirectoryPicker;
import dev.garsator.music.Helper;
import dev.garsator.music.ItemTouchHelperAdapter;
import dev.garsator.music.LoadingDrawable;
import dev.garsator.music.LoginChats;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;
import dev.garsator.music.UI;
import dev.garsator.music.chats_sdk.ChatsAPI;

import java.util.ArrayList;

public class MainFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate{

	/**
	 * The one list every section reuses. Its current adapter type (AudioAdapter, PostAdapter,
	 * PagesAdapter, AlbumsAdapter, SettingsAdapter, ProgressAdapter or EmptyAdapter) tells the
	 * click handlers and the notification handler what is on screen.
	 */
	private RecyclerListView list;
	private SwipeRefreshLayout refresh;
	/**
	 * Drawer item id of the section being shown. It is saved through AppSettings so it can be
	 * restored, and it is compared with the list id in each loaded notification so that a late
	 * result for another section is ignored.
	 */
	private int activeId;
	/**
	 * True once the loader reports that the last page has arrived (args[3] of a loaded
	 * notification), and also while settings are shown. The scroll listener requests no further
	 * pages while it is set.
	 */
	private boolean allList;
	/**
	 * Set by getList and cleared by every loaded notification. While it is true the scroll
	 * listener asks for no further page, and a new getList first stops the request still pending
	 * in APIGet.
	 */
	private boolean loading;
	/**
	 * Holds whether the switch menu item was visible at the moment search was opened.
	 */
	private boolean isShowSwith;

	private AdView mAdView;
	private ProgressBar player_progress;
	/**
	 * True while the toolbar search is open. In that state the navigation icon closes search
	 * instead of opening the drawer.
	 */
	private boolean searchActive;
	/**
	 * Action view of the saved-audios drawer item. It shows the count delivered by countDownload,
	 * or stays blank when the count is zero.
	 */
	private TextView saveCount;

	/**
	 * Drawer header view. setHeader fills it with the user's avatar and name once iGet arrives.
	 */
	private View headerLayout;

	private SearchView searchView;
	private SwitchCompat switchCompat;
	private MenuItem searchMenuItem;
	private MenuItem switchMenuItem;

	private MenuItem moveMenuItem;

	/**
	 * Drag-to-reorder mode. It can only be switched on from the toolbar while the playlist is
	 * shown. It enables long-press drag in SimpleItemTouchHelperCallback and suppresses the
	 * long-press menu. Each getList call, and each switch to settings, resets it to false.
	 */
	private boolean isMove = false;
	private Toolbar toolbar;
	/**
	 * The host activity when it implements FragmentListener, otherwise null. Child fragments are
	 * pushed through it.
	 */
	private FragmentListener fragmentListener = null;

	/**
	 * Captures the host as a FragmentListener. A host that does not implement the interface leaves
	 * the field null, and the null-checked calls then open no child fragment.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragmentListener) {
			fragmentListener = (FragmentListener) activity;
		}
	}

	/**
	 * Refreshes the mini player bar on the UI thread. A null argument means the player's active
	 * track is used. The bar is hidden when there is no track, or when its status is none of play,
	 * loading or pause. Any error is logged rather than thrown, because this runs from
	 * notification handlers.
	 */
	private void updatePlayer(final AudioVK audio){
		Helper.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {

					AudioVK audioVK;

					if(audio == null){
						audioVK = MusicPlayer.getInstance().activeAudio;
					}
					else
						audioVK = audio;

					findViewById(R.id.player).setVisibility(audioVK != null ? View.VISIBLE : View.GONE);

					if(audioVK != null){

						((TextView) findViewById(R.id.player_title)).setText(audioVK.title);
						((TextView) findViewById(R.id.player_artist)).setText(audioVK.artist);

						final ImageView player_cover = (ImageView) findViewById(R.id.player_cover);

						// The status is read once here and captured by the click listener below. A
						// tap therefore acts on the state as of the last refresh; the listener is
						// replaced each time this method runs.
						final int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
						Log.e("MusicPlayer", String.valueOf(status));

						switch (status){
							case MusicPlayer.STATUS_PLAY:
							case MusicPlayer.STATUS_LOADING:
								player_cover.setImageResource(R.drawable.ic_player_pause);
							break;
							case MusicPlayer.STATUS_PAUSE:
								player_cover.setImageResource(R.drawable.ic_player_play);
							break;
							default:
								findViewById(R.id.player).setVisibility(View.GONE);
							break;
						}

						player_cover.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								// When the captured status is play or pause, the player is toggled
								// directly and the icon waits for the next refresh. For any other
								// status, togglePlayPause is called and the status it returns sets
								// the icon at once.
								if(status == MusicPlayer.STATUS_PLAY){
									MusicPlayer.getInstance().pause();
								}
								else
								if(status == MusicPlayer.STATUS_PAUSE){
									MusicPlayer.getInstance().play();
								}
								else{
									final int status = MusicPlayer.getInstance().togglePlayPause();
									switch (status){
										case MusicPlayer.STATUS_PLAY:
										case MusicPlayer.STATUS_LOADING:
											player_cover.setImageResource(R.drawable.ic_player_pause);
											break;
										case MusicPlayer.STATUS_PAUSE:
											player_cover.setImageResource(R.drawable.ic_player_play);
											break;
									}
								}
							}
						});

						// The bar's maximum is the track duration and its value is the player's
						// current position. updateDuration notifications move it between full
						// refreshes.
						player_progress.setMax(audioVK.duration);
						player_progress.setProgress(MusicPlayer.getInstance().currentDuration);


					}

				} catch (Throwable e){
					Log.e("MusicPlayer", String.valueOf(e));
				}
			}
		});
	}

	/**
	 * Removes all 17 observers that onActivityCreated registered (updateFolder plus the 16 added
	 * at its end), so a destroyed view no longer receives list or player events.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.audiosLoadet);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicDownloadProgress);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.countDownload);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.iGet);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.sizes);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.postLoadet);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.pagesLoadet);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.requestPermission);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateFolder);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.albumsLoadet);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.finishPlayer);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateDuration);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.removeAudio);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showPlayer);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updatePlayList);
		NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateAllList);

	}

	/**
	 * Shows move mode on the toolbar icon through its alpha: fully opaque (255) when on, dimmed to
	 * 120 when off.
	 */
	private void checkMove(){
		if(moveMenuItem != null)
			moveMenuItem.getIcon().setAlpha(isMove ? 255 : 120);
	}

	/**
	 * Expands the toolbar search and submits q, which reaches onQueryTextSubmit and so
	 * list.search(q, true). Before the menu is inflated, searchView is null and nothing happens.
	 */
	public void goSearch(String q){
		if(searchView!= null) {
			searchView.setIconified(false);
			searchView.setQuery(q, true);
		}
	}

	/**
	 * Builds the whole screen once the fragment's view exists: views are looked up, listeners
	 * attached, and the saved section is restored and requested. Most observers are registered
	 * only after that first request. The playlist, and the saved list without permission, deliver
	 * their data synchronously by calling didReceivedNotification directly.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A retained instance keeps fields such as activeId across configuration changes, but the
		// view is rebuilt. That is why the menu references and flags are reset further down in
		// this method.
		setRetainInstance(true);

		final View view = findViewById(R.id.player);

		// findViewById returns null (after posting reInitFragments) when the view is incomplete.
		// Setup then stops here, shows an error toast and starts BaseActivity again.
		if(view == null){
			Toast.makeText(Application.applicationContext, "Получилась какая то ошибка.", Toast.LENGTH_LONG).show();
			startActivity(new Intent(getContext(), BaseActivity.class));
			return;
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(fragmentListener != null)
					fragmentListener.add(AudioPlayerFragment.newInstance());

			}
		});

		if(Application.showAds){

		}

		// google ads
		mAdView = (AdView) findViewById(R.id.adView);
		// The ad listener callbacks do nothing. If loadAd throws, the exception is caught and
		// turned into a showAds notification, like the other error paths in this class.
		assert mAdView != null;
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		});

		mAdView.setVisibility(View.VISIBLE);

		try {
			mAdView.loadAd(new AdRequest.Builder().build());
		}
		catch (Throwable e){
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
		}

		// google ads

		player_progress = (ProgressBar) findViewById(R.id.player_progress);

		// Shows the bar for a track that was already playing before this view was built.
		updatePlayer(null);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateFolder);

		// The menu references are cleared so that the null checks elsewhere hold until
		// toolbar.inflateMenu below succeeds. If inflation throws, they stay null and the search
		// and switch setup is skipped.
		searchView = null;
		switchCompat = null;
		searchMenuItem = null;
		switchMenuItem = null;
		moveMenuItem = null;

		View appBarList = findViewById(R.id.appBarList);

		// When the status bar height is nonzero, the app bar is painted with the primary color and
		// padded down by that height so its content sits below the status bar.
		if(UI.statusBarHeight != 0){
			assert appBarList != null;
			appBarList.setBackgroundColor(AppTheme.getInstance().colorPrimary());
			appBarList.setPadding(0, UI.statusBarHeight, 0, 0);
		}

		allList = false;
		loading = false;
		searchActive = false;

		refresh = (SwipeRefreshLayout) findViewById(R.id.mainRefresh);

		if(AppTheme.isImageBg){
		}

		refresh.setColorSchemeColors(AppTheme.getInstance().colorAccent());
		// Pull-to-refresh reloads the current section from offset 0 with update set to true.
		// Settings have nothing to load, so the spinner is stopped and a fresh SettingsAdapter
		// re-reads the values.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(list.getAdapter() != null && list.getAdapter() instanceof SettingsAdapter) {
					refresh.setRefreshing(false);
					list.setAdapter(new SettingsAdapter());
				}
				else
					getList(activeId, 0, true);
			}
		});

		list = (RecyclerListView) findViewById(R.id.mainList);
		assert list != null;

		list.setVerticalScrollBarEnabled(true);
		list.setClipToPadding(false);
		list.setItemAnimator(null);
		list.setLayoutAnimation(null);

		// Layout manager with predictive animations turned off, matching the null item animator.
		// An IndexOutOfBoundsException thrown during layout is caught and reported as showAds
		// instead of propagating.
		final LinearLayoutManager listManager = new LinearLayoutManager(getActivity()){
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return false;
			}

			@Override
			public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
				try {
					super.onLayoutChildren(recycler, state);
				} catch (IndexOutOfBoundsException e) {
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				}
			}
		};

		listManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(listManager);
		list.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// When the user starts dragging the list while search is active, the keyboard is
				// hidden.
				if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
					if(list.isSearch())
						Helper.hideKeyboard(getActivity().getCurrentFocus());
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Endless scrolling. An activeId of -1 turns it off. In search mode the
				// end-of-list test has no effect.
				if(activeId != -1){
					int firstVisibleItem = listManager.findFirstVisibleItemPosition();
					int visibleItemCount = Math.abs(listManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
					final int totalItemCount = recyclerView.getAdapter().getItemCount();

					if(list.isSearch()){
						if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() == totalItemCount - 1) {
						}
					}
					else {
						// Requests the next page when the last visible row is within 10 of the
						// end, the end has not been reported, no request is pending, and neither
						// search nor file view is active. The offset is the current row count:
						// with 50 rows and row 41 last visible, 41 >= 40, so getList(activeId, 50,
						// true) runs. Because the offset is nonzero, getList keeps the adapter and
						// the result is appended.
						if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 10 && !allList && !loading && !list.isSearch() && !list.fileShow){
							getList(activeId, list.getAdapter().getItemCount(), true);
							// The spinner is started in a post so the refresh layout updates after
							// this scroll callback finishes.
							refresh.post(new Runnable() {
								@Override
								public void run() {
									refresh.setRefreshing(true);
								}
							});
						}
					}
				}
			}
		});

		// A long press on an audio row opens the host's audio menu. On an album row it opens the
		// picker that adds the user's tracks to that album.
		list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
			@Override
			public boolean onItemClick(View view, int position) {

				boolean res = false;

				// In move mode the long press belongs to ItemTouchHelper's drag, so the menu is
				// not opened.
				if(isMove)
					return false;

				// A position can be stale after the adapter has changed. NO_POSITION, or any index
				// beyond the item count, is ignored.
				if(position == RecyclerView.NO_POSITION || list.getAdapter().getItemCount() <= position)
					return false;

				final RecyclerView.Adapter adapter = list.getAdapter();

				try{
					if (adapter instanceof AudioAdapter) {

						if(fragmentListener != null){
							Object item = ((AudioAdapter) list.getAdapter()).getItemByPosition(position);
							if(item instanceof AudioVK)
								fragmentListener.onAudioMenu((AudioVK) item);
						}
					}
					else if (adapter instanceof AlbumsAdapter){

						// The album with id -5 is the row the click handler uses for album
						// creation. It has no long-press action.
						AlbumVK albumVK = ((AlbumsAdapter) adapter).getItems().get(position);

						if(albumVK.id == -5)
							return false;

						selectAudios(albumVK);

					}

					// Any adapter type reached without an exception returns true and consumes the
					// press, including types that have no long-press action.
					res = true;
				}
				catch (Throwable e){
                    AppLog.addLog(AudioAdapter.LOG, "ItemLongClick", String.valueOf(e));
				}

				return res;
			}
		});


		list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
			    // Every tap increments BaseActivity.showAds. Once the counter exceeds 7 (the
			    // eighth tap since the last reset), showAds is posted and the counter returns to
			    // 0.
			    BaseActivity.showAds++;

                if( BaseActivity.showAds > 7 ){
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
					BaseActivity.showAds = 0;
				}

				try{
					if(position == RecyclerView.NO_POSITION || list.getAdapter().getItemCount() <= position) {
                        AppLog.addLog(AudioAdapter.LOG, "ItemClick", "null");
						return;
					}


					final RecyclerView.Adapter adapter = list.getAdapter();

					if (adapter instanceof AudioAdapter) {

						final AudioAdapter audioAdapter = (AudioAdapter) adapter;

						Object item = audioAdapter.getItemByPosition(position);

						if(item instanceof AudioVK){

							AudioVK audioVK = (AudioVK) item;

							// A track not flagged fromPhone that has an empty url cannot be
							// played, so errorVK is posted instead.
							if(!audioVK.fromPhone && TextUtils.isEmpty(audioVK.url)){
								NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
							}
							else{

								// Tapping the current track toggles between pause and play, and
								// tapping one that is still loading only shows a toast. Any other
								// track gets a spinning LoadingDrawable on its cover and is handed
								// to MusicPlayer along with the adapter's whole audio list as the
								// queue.
								int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());

								if(status == MusicPlayer.STATUS_PLAY){
									MusicPlayer.getInstance().pause();
								}
								else
								if(status == MusicPlayer.STATUS_PAUSE){
									MusicPlayer.getInstance().play();
								}
								else if(status == MusicPlayer.STATUS_LOADING){
									Toast.makeText(getContext(), "Идет загрузка...", Toast.LENGTH_LONG).show();
								}
								else{
									// The spinner is drawn on the tapped row's own cover view, so
									// it shows at once, before the player reports anything.
									final ImageView cover = (ImageView) view.findViewById(R.id.cover);
									cover.setVisibility(View.VISIBLE);
									LoadingDrawable loadingDrawable = new LoadingDrawable();
									loadingDrawable.start();
									cover.setImageDrawable(loadingDrawable);
									try{
										MusicPlayer.getInstance().setPlayer(audioAdapter.getAudios(), audioAdapter.getItemByPosition(position));
									}
									catch (Throwable e){
										NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
									}
								}
							}

						}

					} else if (adapter instanceof SettingsAdapter) {
						// Settings rows by position: 0 colors screen, 1 showCover toggle, 2
						// background type, 3 text color, 4 logout, 5 store page, 6 download
						// folder. These indexes are tied to the row order of SettingsAdapter, so
						// the two must change together.
						switch (position) {
							case 0:
								getActivity().startActivityForResult(new Intent(getActivity(), ColorsActivity.class), ColorsActivity.PICK_COLOR);

								 break;
							case 1:
								AppSettings.getInstance().setShowCover();
								Toast.makeText(getActivity(), AppSettings.getInstance().showCover() ? "Теперь битрейт показываются" : "Битрейт больше не показываются", Toast.LENGTH_SHORT).show();
								// The settings adapter is recreated so its rows re-read the value
								// just toggled.
								list.setAdapter(new SettingsAdapter());

								break;
							case 2:

								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
								alert.setTitle("Фон приложения");

								alert.setItems(new String[]{"Стандартный", "Прозрачный", "Картинка"}, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try{
											// Item 2 of the background dialog opens an image
											// chooser, whose result reaches the activity under
											// request code 384. Items 0 and 1 are stored directly
											// as the background type.
											if(id == 2){
												Intent intent = new Intent();
												intent.setType("image/*");
												intent.setAction(Intent.ACTION_GET_CONTENT);
												getActivity().startActivityForResult(Intent.createChooser(intent, "Выберите фон"), 384);
											}
											else{
												AppTheme.getInstance().setBgType(id);
											}
										}
										catch (Throwable e){
											NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
										}
									}
								}).show();

								break;
							case 3:

								// The text color can only be picked while an image background is
								// active; otherwise a toast refuses.
								if(AppTheme.isImageBg){
									selectColor(AppTheme.getInstance().getTextColor());
								}
								else
									Toast.makeText(getContext(), "Нельзя выбрать цвет текста с белым фоном", Toast.LENGTH_LONG).show();

								break;
							case 4:
								// Both API clients are logged out before LOGOUT is broadcast, so
								// listeners see a logged-out state.
								APIGet.getInstance().logout();
								API.getInstance().logout();
								NotificationCenter.getInstance().postNotificationName(NotificationCenter.LOGOUT, 0);
								break;
							case 5:

								final String appPackageName = Application.applicationContext.getPackageName();

								try {
									// The market: URI is tried first. When no activity handles it,
									// the web store page for the same package opens instead.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (android.content.ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
								}

								Answers.getInstance().logCustom(new CustomEvent("Open").putCustomAttribute("type", "Store"));

								break;
							case 6:

								// Without write-storage permission, a permission request is posted
								// and no folder dialog appears. The user has to tap the row again
								// after granting.
								if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
									NotificationCenter.getInstance().postNotificationName(NotificationCenter.requestPermission, 0);
									break;
								}

								// Helper.getFolders delivers folder titles as a String array, and
								// a dialog lists them for the user to pick one.
								Helper.getFolders(getContext(), new API.OnAPIResult() {
									@Override
									public void onResult(Object res) {
										final String[] titles = (String[]) res;

										AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
										alert.setTitle("Выбор папки");
										alert.setItems(titles, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												final String folder = titles[id];

												// An entry starting with "/" is a path, and
												// DirectoryPicker opens there. Any other entry
												// launches the system document-tree picker under
												// request code 554. On Lollipop and later, a toast
												// also points to the system picker.
												if(folder.startsWith("/")){
													selectFolder(folder);
													if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
														Toast.makeText(getContext(), "Если в эту не будет загружать, выберите папку через системный загрузчик", Toast.LENGTH_LONG).show();
													}
												}
												else{
													getActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 554);
												}
											}
										}).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int id) {
												NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
											}
										}).show();
									}
								});


								break;
						}
					}
					else if (adapter instanceof PagesAdapter){

						if(fragmentListener != null){
							final PagesAdapter pagesAdapter = (PagesAdapter) adapter;
							final VK vk = pagesAdapter.getItems().get(position);
							// Builds the owner id for OwnerFragment. Type 3 keeps vk.id as is,
							// other types negate it, and type 6 overrides both with vk.id +
							// 2000000000. With id 42: 42 for type 3, -42 for type 1, 2000000042
							// for type 6.
							int id = (vk.type == 3) ? (vk.id) : -(vk.id);
							id = (vk.type == 6) ? (vk.id + 2000000000) : id;
							fragmentListener.add(OwnerFragment.newInstance(id));
						}

					}
					else if (adapter instanceof AlbumsAdapter){

						AlbumVK albumVK = ((AlbumsAdapter) adapter).getItems().get(position);

						// The album with id -5 starts album creation; any other album opens its
						// track list.
						if(albumVK.id == -5){
							// создание альбома
							createAlbum();
						}
						else if(fragmentListener != null){
							fragmentListener.add(AlbumsAudioFragment.newInstance(albumVK));
						}



					}
				} catch (Throwable e){
                    AppLog.addLog(AudioAdapter.LOG, "ItemClick", String.valueOf(e));
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				}
			}
		});

		// Drag support for reordering the list. The callback enables long-press drag only while
		// isMove is set.
		ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback();
		final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(list);


		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawer);
		toolbar = (Toolbar) findViewById(R.id.mainToolBar);

		toolbar.setBackgroundColor(AppTheme.getInstance().colorPrimary());

		toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_drawer));
		// The navigation icon doubles as a back button: during search it closes search, otherwise
		// it opens the drawer on the left.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					if(searchActive)
						closeSearch();
					else {
						assert drawerLayout != null;
						drawerLayout.openDrawer(Gravity.LEFT);
					}
				}
				catch (Throwable e){
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				}
			}
		});

		try{

			toolbar.inflateMenu(R.menu.menu);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					// The move item only works on the playlist; tapped anywhere else, it hides
					// itself. Every menu tap is reported as handled.
					if(menuItem.getItemId() == R.id.action_move){
						if(activeId == R.id.playlist){
							isMove = !isMove;
							Toast.makeText(getContext(), "Режим перетаскивание " + (isMove ? "включен" : "отключен"), Toast.LENGTH_SHORT).show();
							checkMove();
						}
						else
							menuItem.setVisible(false);
					}
					return true;
				}
			});

			searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
			switchMenuItem = toolbar.getMenu().findItem(R.id.action_switch);
			moveMenuItem = toolbar.getMenu().findItem(R.id.action_move);

			// Action views of the search and switch items. If inflation or a cast throws, the
			// catch leaves them null and the blocks below are skipped.
			searchView = (SearchView) searchMenuItem.getActionView();
			switchCompat = (SwitchCompat) switchMenuItem.getActionView();

		}
		catch (Throwable e){

		}

		if(searchView != null){
			searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					// Both a submit and each text change filter the list. The boolean tells
					// list.search whether the query was submitted.
					list.search(s, true);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					list.search(s, false);

					return true;
				}
			});
			isShowSwith = false;
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					closeSearch();
					return true;
				}
			});

			// Tints the search cursor white so it shows against the colored toolbar.
			Helper.setCursorDrawableColor((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text), Color.WHITE);

			searchView.setOnSearchClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						// Search opens only when the list is not in file view. Otherwise a toast
						// says search is unavailable and the view is closed again.
						if(list.fileShow == false){
							searchActive = true;
							isShowSwith = switchMenuItem.isVisible();

							toolbar.setNavigationIcon(R.drawable.ic_action_back);

							searchView.requestFocus();
						}
						else{
							Toast.makeText(getActivity(), "Поиск недоступен", Toast.LENGTH_LONG).show();
							closeSearch();
						}
					}
					catch (Throwable e){
						NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
					}
				}
			});
		}

		if(switchCompat != null){
			switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The switch makes the list show or hide saved items, and the choice is logged
					// with the current section's name.
					list.showSaved(switchCompat.isChecked());
					Answers.getInstance().logContentView(new ContentViewEvent()
							.putContentName(getNameList(activeId))
							.putCustomAttribute("files", String.valueOf(switchCompat.isChecked())));
				}
			});

			switchCompat.setThumbDrawable(AppTheme.getInstance().getIcon(R.drawable.btn_switch_download));
		}

		final NavigationView navigation = (NavigationView) findViewById(R.id.mainNavigation);
		assert navigation != null;

		// For a user already marked as a club member, the club item is hidden.
		if(AppSettings.getInstance().isClub()){
			navigation.getMenu().findItem(R.id.club_vk).setVisible(false);
		}

		navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(final MenuItem item) {

				boolean res = true;

				// The chats item is handled first and returns false, so it never becomes the
				// checked section. It opens chats when logged in, or the chats login activity
				// under request 8484.
				if(item.getItemId() == R.id.chats){



					if(ChatsAPI.instance().isLogin())
						fragmentListener.add(ChatsFragment.newInstance());
					else{
						getActivity().startActivityForResult( new Intent(getContext(), LoginChats.class), 8484);
					}

					item.setChecked(false);
					return false;
				}
				else{
					// Every other item is logged as a content view before the shared steps:
					// allList is reset and the drawer and search are closed.
					Answers.getInstance().logContentView(new ContentViewEvent()
							.putContentName(getNameList(item.getItemId())));
				}

				allList = false;


				if(!item.isChecked())
					item.setChecked(true);

				drawerLayout.closeDrawers();
				closeSearch();

				try{
					// A first tap on the club item while membership is not yet recorded hides the
					// item and runs a VK execute call on a background thread that joins the group
					// when it is not yet a member. On success, setClub is stored and the item is
					// retitled on the UI thread. If the call throws, the thread just returns. The
					// listener returns true without loading any list.
					if(item.getItemId() == R.id.club_vk && AppSettings.getInstance().isClub() == false){
						Toast.makeText(getContext(), "Подписываюсь...", Toast.LENGTH_LONG).show();

						navigation.getMenu().findItem(R.id.club_vk).setVisible(false);

						final Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								API.Params params = new API.Params("execute");
								params.put("code", "int code=API.groups.isMember({\"group_id\":123681524});if(code ==0){API.groups.join({\"group_id\":123681524});}return code;");

								try {
									API.getInstance().get(params).getInt("response");
									AppSettings.getInstance().setClub();

									Helper.runOnUIThread(new Runnable() {
										@Override
										public void run() {

											try{
												Toast.makeText(getContext(), "Спасибо за подписку!", Toast.LENGTH_LONG).show();
												navigation.getMenu().findItem(R.id.club_vk).setTitle("Новости приложения");
												if(activeId == R.id.club_vk)
													setTitle("Новости приложения");
											}
											catch (Throwable e){

											}
										}
									});
								} catch (Throwable e) {
									return;
								}
							}
						});

						thread.start();

						return true;
					}
				}
				catch (Throwable e){
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
					return false;
				}

				// Saved audios show their total downloaded size as a subtitle when it is nonzero.
				// Other sections, except the two noted below, get their title and a cleared
				// subtitle.
				if(item.getItemId() == R.id.save_audios && Application.fileSizes != 0){
					setTitle(item.getTitle());
					toolbar.setSubtitle(Helper.size(Application.fileSizes));
				}
				else if(item.getItemId() != R.id.post_vk && item.getItemId() != R.id.intive_audios){
					// Posting to the wall and inviting leave the shown list, and its title, as they are.
					setTitle(item.getTitle());
					toolbar.setSubtitle(null);
				}

				// Settings turn off move mode and show the settings list, post_vk posts to the
				// wall, and invite starts the invite flow and unchecks itself. Every other id
				// makes search visible again and loads from offset 0; getList's result becomes the
				// listener's return value.
				if(item.getItemId() == R.id.settings){

					if(moveMenuItem != null) {
						moveMenuItem.setVisible(false);
						isMove = false;
					}

					activeId = R.id.settings;
					AppSettings.getInstance().setActiveMenu(activeId);
					showSetting();
				}
				else
				if(item.getItemId() == R.id.post_vk){

					API.getInstance().postVK();
					Toast.makeText(getActivity(), "Спасибо большое что рассказали друзьям об этом приложении", Toast.LENGTH_LONG).show();

				}
				else
				if(item.getItemId() == R.id.intive_audios){

					onInviteClicked();
					item.setChecked(false);

				}
				else{

					if(searchMenuItem != null)
						searchMenuItem.setVisible(true);

					res = getList(item.getItemId(), 0, false);
				}

				return res;
			}
		});

		navigation.setItemTextColor(AppTheme.getInstance().colorState());
		navigation.setItemIconTintList(AppTheme.getInstance().colorState());

		// The drawer header opens the logged-in user's owner page. Its top padding and its height
		// (150dp) both add the status bar height, so the content sits below the bar.
		headerLayout = navigation.getHeaderView(0);

		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(fragmentListener != null)
					fragmentListener.add(OwnerFragment.newInstance(API.getInstance().userId));
			}
		});

		headerLayout.setPadding(0, UI.statusBarHeight ,0,0);
		headerLayout.setBackgroundColor(AppTheme.getInstance().colorPrimary());

		headerLayout.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  UI.dp(150) + UI.statusBarHeight ));

		// A placeholder header stays until iGet delivers the user requested by APIGet.getI()
		// below.
		setHeader(null);

		APIGet.getInstance().getI();

		activeId = AppSettings.getInstance().getActiveMenu();

		// The invite item is not a list, so a saved invite selection falls back to saved audios.
		if(activeId == R.id.intive_audios)
			activeId = R.id.save_audios;

		navigation.setCheckedItem(activeId);

		saveCount = (TextView) navigation.getMenu().findItem(R.id.save_audios).getActionView();

		// Restores the last section. Settings are shown directly; anything else goes through
		// getList from offset 0 with update set to false.
		if(activeId == R.id.settings){
			if(moveMenuItem != null)
				moveMenuItem.setVisible(false);
			showSetting();
		}
		else
			getList(activeId, 0, false);

		Answers.getInstance().logContentView(new ContentViewEvent()
				.putContentName(getNameList(activeId)));

		// findItem returns null for an id that is not in the drawer menu. The exception that
		// follows is swallowed and the title is left as it was.
		try {
			setTitle(navigation.getMenu().findItem(activeId).getTitle());
		}
		catch (Throwable e){

		}

		NotificationCenter.getInstance().addObserver(this, NotificationCenter.audiosLoadet);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicDownloadProgress);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.countDownload);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.iGet);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.sizes);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.postLoadet);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.pagesLoadet);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.requestPermission);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.albumsLoadet);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.finishPlayer);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateDuration);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.removeAudio);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.showPlayer);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.updatePlayList);
		NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateAllList);

		// The list reports the size of the saved items it is showing. A size of zero clears the
		// toolbar subtitle; any other size is formatted by Helper.size.
		list.setOnSavedSizeListener(new RecyclerListView.OnSavedSizeListener() {
			@Override
			public void onSize(long size) {
				if(size == 0){
					toolbar.setSubtitle(null);
				}
				else
					toolbar.setSubtitle(Helper.size(size));
			}
		});

	}

	/**
	 * Switches to a section or loads its next page, and always returns true. Offset 0 starts
	 * afresh: without a pull-to-refresh the list shows ProgressAdapter at once, while during a
	 * refresh the current rows stay until results arrive. A nonzero offset keeps the adapter so
	 * the result is appended. The id selects the loader, whose result returns as a loaded
	 * notification tagged with this id.
	 */
	private boolean getList(int id, int offset, boolean update) {

		// The rate prompt is requested on any list load for which AppSettings says it is due.
		if(AppSettings.getInstance().showRate())
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.open_rate);

		if(moveMenuItem != null) {
			moveMenuItem.setVisible(false);
			isMove = false;
		}

		// A detached fragment cannot show anything, so reInitFragments asks for the fragments to
		// be rebuilt and nothing is loaded.
		if (!isAdded()) {
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
			return true;
		}

		// A new request replaces a pending one. The earlier APIGet load is stopped before loading
		// is set again.
		if(loading){
			APIGet.getInstance().stopIt();
		}

		loading = true;

		Log.e("getList", "id: " + id + ", offset: " + offset + ", update: " + update);

		// activeId changes before the request is sent, so this request's result matches it and any
		// late result for the previous section is dropped.
		activeId = id;
		AppSettings.getInstance().setActiveMenu(activeId);

		// Before the old adapter is replaced, an AudioAdapter is released through onDestory.
		if(!refresh.isRefreshing() && offset == 0){
			if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter){
				((AudioAdapter) list.getAdapter()).onDestory();
			}
			list.setAdapter(new ProgressAdapter());
		}
		else if(refresh.isRefreshing() && offset == 0){
			if(list.getAdapter() != null && list.getAdapter() instanceof ProgressAdapter){
				if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter){
					((AudioAdapter) list.getAdapter()).onDestory();
				}

				list.setAdapter(new EmptyAdapter(""));
			}
		}

		switch (activeId){

			case R.id.playlist:

				if(moveMenuItem != null) {
					moveMenuItem.setVisible(true);
					checkMove();
				}

				// The playlist is local: the player's queue is delivered at once, as a first page
				// marked complete, through the same handler the loaders use.
				didReceivedNotification(NotificationCenter.audiosLoadet, MusicPlayer.audios, 0, activeId, true);
				break;
			case R.id.my_audios:

				if(switchMenuItem != null){
				}

				/*

					GET MY AUDIO

				 */

				APIGet.getInstance().getMyAudios(offset, update);

				break;
			case R.id.new_audios:

				if(switchMenuItem != null){
				}

				/*

					GET NEW AUDIOS

				 */

				APIGet.getInstance().getFeed(offset, update);

				break;
			case R.id.rec_audios:

				if(switchMenuItem != null){
				}

				/*

					GET RECOMMENDS

				 */

				APIGet.getInstance().getRecommendations(offset, update);

				break;
			case R.id.popular_audios:

				if(switchMenuItem != null){
				}

				APIGet.getInstance().getPopular(offset, update);

				break;
			case R.id.save_audios:

				if(switchMenuItem != null){
				}

				// The saved list needs storage permission. Without it a permission request is
				// posted and the list is delivered empty, which ends the loading.
				if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.requestPermission, 0);
					didReceivedNotification(NotificationCenter.audiosLoadet, new ArrayList<AudioVK>(), 0, activeId, true);
					break;
				}

				/*

					GET DOWNLOAD

				 */

				APIGet.getInstance().getDownload();



				break;
			case R.id.phone_music:

				if(switchMenuItem != null){
				}

				APIGet.getInstance().getPhone(offset);

				break;
			case R.id.club_vk:

				if(switchMenuItem != null){
				}

				// Loads the wall of the fixed owner id shown, tagging the result with club_vk so
				// the activeId check matches.
				APIGet.getInstance().getWall(-123681524, offset, true, R.id.club_vk);

				break;
			case R.id.mail_music:

				if(switchMenuItem != null){
				}

				APIGet.getInstance().getDialogs(offset);

				break;
			case R.id.groups:

				if(switchMenuItem != null){
				}

				// Groups and friends share getPages and differ only in the boolean (false for
				// groups, true for friends).
				APIGet.getInstance().getPages(false, offset, update);

				break;
			case R.id.friends:

				if(switchMenuItem != null){
				}

				APIGet.getInstance().getPages(true, offset, update);

				break;
			case R.id.my_albums:

				if(switchMenuItem != null){
				}

				/*

					GET ALBUMS VK

				 */

				APIGet.getInstance().getAbums(API.getInstance().userId, offset, update);

				break;
			case R.id.new_music:

				if(switchMenuItem != null){
				}

				// Loads the wall for the fixed id shown, tagged with new_music.
				APIGet.getInstance().getWall(2000000000, offset, true, R.id.new_music);

				break;
		}

		return true;
	}

	/**
	 * Inflates the layout and applies the themed background. If that throws, the fragment removes
	 * itself through the listener, posts reInitFragments and returns a null view;
	 * onActivityCreated then stops at its null check.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = null;

		try {
			view = inflater.inflate(R.layout.main_fragment, container, false);
			view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
		}
		catch (Throwable e){
			Log.e("MainFragmentLog", String.valueOf(e));
			if(fragmentListener != null)
				fragmentListener.remove(this);
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
			view = null;
		}

		return view;
	}

	/**
	 * Wraps the title in a white font tag and parses it as HTML, so the toolbar text is white
	 * whatever the theme. Markup inside the title is parsed too.
	 */
	private void setTitle(CharSequence title){
		toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + title + "</font>"));
	}

	public MainFragment() {
	}

	public static MainFragment newInstance() {
		return new MainFragment();
	}

	/**
	 * Looks a view up in this fragment's root. It returns null, and posts reInitFragments, when
	 * the fragment is not attached, has no view yet, or the id is not in the layout.
	 */
	private View findViewById(int id){

		View view = null;

		if(!isAdded()){
			// обновить
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
			return view;
		}

		if(getView() == null){
			// обновить
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
			return view;
		}

		if(getView().findViewById(id) == null){
			// обновить
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
			return view;
		}

		view = getView().findViewById(id);

		return view;
	}

	/**
	 * Shows settings and hides search. Setting allList keeps the scroll listener from paging, and
	 * activeId becomes settings so pull-to-refresh rebuilds this adapter.
	 */
	private void showSetting(){

		if(!isAdded())
			return;

		if(switchMenuItem != null){
		}

		if(searchMenuItem != null)
			searchMenuItem.setVisible(false);

		setTitle(getString(R.string.settings));

		list.setAdapter(new SettingsAdapter());

		activeId = R.id.settings;
		list.setClick(true);
		allList = true;
	}

	/**
	 * Central event handler. The loaded events (audiosLoadet, postLoadet, pagesLoadet,
	 * albumsLoadet) share their arguments: [0] items, [1] offset, [2] list id, [3] whether all
	 * items have arrived. Each clears loading and the spinner even for a stale result. Items are
	 * applied only when the list id equals activeId: no items at offset 0 shows an empty adapter,
	 * other offset-0 results start the list afresh, and later offsets append.
	 */
	@Override
	public void didReceivedNotification(final int id, Object... args) {

		if(id != NotificationCenter.updateDuration)
			Log.e("MusicPlayerNoti", "id = " + id + ", args: " + args);

		// After detach the views can no longer be used, so every event is dropped.
		if(!isAdded())
			return;

		if(id == NotificationCenter.audiosLoadet) {
			list.setHasFixedSize(true);

			loading = false;
			refresh.setRefreshing(false);

			int listId = (int) args[2];
			if(listId == activeId) {
				final ArrayList<AudioVK> audios = (ArrayList<AudioVK>) args[0];
				int offset = (int) args[1];

				if(activeId == R.id.save_audios){
					// Once, on the first page of saved audios with at least five tracks, a dialog
					// the user cannot cancel asks them to share the app. The flag is stored before
					// showing, so later loads skip it. The positive button posts to the wall and
					// opens the store page, like settings row 5.
					if(!AppSettings.getInstance().isShareFriends() && offset == 0 && audios.size() >= 5){
						AppSettings.getInstance().setShareFriends();

						AlertDialog.Builder share = new AlertDialog.Builder(getContext());

						share.setTitle("Расскажите друзьям");
						share.setMessage("Понравилось приложение? Расскажи о нем друзьям!");


						share.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
							}
						}).setPositiveButton("Рассказать", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// post vk
								API.getInstance().postVK();

								final String appPackageName = Application.applicationContext.getPackageName();

								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (android.content.ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
								}

								Answers.getInstance().logCustom(new CustomEvent("Open").putCustomAttribute("type", "Store"));

								Toast.makeText(getActivity(), "Спасибо! Теперь поставьте оценочку плиз <3", Toast.LENGTH_LONG).show();

							}
						}).setCancelable(false).show();

					}
				}

				allList = (boolean) args[3];

				if(allList) {
					Log.e("getList", "allList");

				}

				if(audios != null && audios.size() == 0 && offset == 0){
					if(switchMenuItem != null){
					}

					list.setAdapter(new EmptyAdapter("Список пуст"));
				}
				else {

					// Audio pages reuse the current AudioAdapter, but a first page always gets a
					// brand-new one. Earlier rows and any per-adapter state are therefore
					// discarded rather than cleared.
					if(list.getAdapter() == null || !(list.getAdapter() instanceof AudioAdapter)){
						list.setAdapter(new AudioAdapter());
					}

					AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();

					if(offset == 0)
						list.setAdapter(audioAdapter = new AudioAdapter());

					if(listId == R.id.playlist){
						Log.e("MusicPlayerMove", "setList " + audios);
					}

					audioAdapter.addItems(audios);

					/*

						init list click

					 */

					list.setClick(true);
				}
			}
		}
		else if(id == NotificationCenter.musicPlayerUpdate) {

			// плеер обновил состояние

			if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter && args.length >= 1 && args[0] != null){
				// args[0] is either an AudioVK, which refreshes the bar for that track and its
				// row, or a String item id, which refreshes that row only. In saved audios the
				// adapter then re-applies its saved view.
				AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();

				if(args[0] instanceof AudioVK){

					AudioVK audioVK = (AudioVK) args[0];
					Log.e("musicPlayerUpdate", String.valueOf(audioVK.getItemId()));
					updatePlayer(audioVK);
					audioAdapter.update(audioVK.getItemId());

				}
				else if(args[0] instanceof String){
					Log.e("musicPlayerUpdate", String.valueOf(args[0]));
					audioAdapter.update(String.valueOf(args[0]));
				}

				if(activeId == R.id.save_audios){
					audioAdapter.showSaved(true);
				}



			}

			// Runs for every musicPlayerUpdate, even when no audio list is shown, and redraws the
			// bar from the player's active track.
			updatePlayer(null);
		}
		else if(id == NotificationCenter.musicDownloadProgress && list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter) {
			// прогресс загрузки
			AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();
			// args[0] is the progress value and args[1] the item id whose row shows it.
			final int progress = (int) args[0];
			final String itemId = String.valueOf(args[1]);
			Log.e("download", itemId + ", progress: " + progress);
			audioAdapter.progress(progress, itemId);
		}
		else if(id == NotificationCenter.countDownload){
			// обновлен список кол-во треков

			int count = (int) args[0];

			// A count of zero blanks the badge instead of showing 0.
			if(count != 0){
				saveCount.setText(String.valueOf(count));
			}
			else
				saveCount.setText("");


			if(activeId == R.id.save_audios)
				setTitle(Helper.getString(R.string.saved));
		}
		else if(id == NotificationCenter.iGet){
			// данные пользователя
			final UserVK userVK =  (UserVK) args[0];
			setHeader(userVK);
		}
		else if(id == NotificationCenter.sizes){
			// размеры загруженных файлов обновились
			if(activeId == R.id.save_audios && Application.fileSizes != 0) {
				// The downloaded size appears only on saved audios with a nonzero total; in any
				// other case the subtitle is cleared.
				setTitle(getString(R.string.saved));
				toolbar.setSubtitle(Helper.size(Application.fileSizes) + " " + getString(R.string.downloadet));
			}
			else
				toolbar.setSubtitle(null);
		}
		else if(id == NotificationCenter.postLoadet){

			// Post rows are laid out without fixed size. The post, page and album handlers all
			// release a current AudioAdapter through onDestory before replacing it.
			list.setHasFixedSize(false);

			if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter){
				((AudioAdapter) list.getAdapter()).onDestory();
			}


			// posts loadet
			loading = false;
			refresh.setRefreshing(false);

			int listId = (int) args[2];

			if(listId == activeId) {
				ArrayList postVKs = (ArrayList) args[0];
				Log.e("PostItems", String.valueOf(postVKs.size()));
				Log.e("PostItems", "allList: " + allList);

				int offset = (int) args[1];
				Log.e("PostItems", "offset: " + offset);

				allList = (boolean) args[3];

				if(postVKs.size() == 0 && offset == 0){
					list.setAdapter(new EmptyAdapter("Список пуст"));
				}
				else {

					if(list.getAdapter() == null || !(list.getAdapter() instanceof PostAdapter)){
						list.setAdapter(new PostAdapter());
					}

					PostAdapter postAdapter = (PostAdapter) list.getAdapter();

					// Unlike audio pages, the post, page and album adapters are reused and cleared
					// on a first page.
					if(offset == 0)
						postAdapter.clear();

					postAdapter.addItems(postVKs);

					/*

						init list click

					 */

					list.setClick(false);
				}
			}
		}
		else if(id == NotificationCenter.pagesLoadet){
			list.setHasFixedSize(true);

			Log.e("getPages", "pagesLoadet");

			if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter){
				((AudioAdapter) list.getAdapter()).onDestory();
			}

			loading = false;
			refresh.setRefreshing(false);

			int listId = (int) args[2];

			if(listId == activeId) {

				final ArrayList<VK> pagesVKs = (ArrayList<VK>) args[0];
				int offset = (int) args[1];

				allList = (boolean) args[3];

				if(pagesVKs.size() == 0 && offset == 0){
					list.setAdapter(new EmptyAdapter("Список пуст"));
				}
				else {

					if(list.getAdapter() == null || !(list.getAdapter() instanceof PagesAdapter)){
						list.setAdapter(new PagesAdapter());
					}

					PagesAdapter pagesAdapter = (PagesAdapter) list.getAdapter();

					if(offset == 0)
						pagesAdapter.clear();

					pagesAdapter.addItems(pagesVKs);

					/*

						init list click

					 */

					list.setClick(true);
				}
			}
		}
		else if(id == NotificationCenter.updateFolder && list.getAdapter() != null && list.getAdapter() instanceof SettingsAdapter){

			list.setAdapter(new SettingsAdapter());

		}
		else if(id == NotificationCenter.albumsLoadet){

			list.setHasFixedSize(true);

			if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter){
				((AudioAdapter) list.getAdapter()).onDestory();
			}

			loading = false;
			refresh.setRefreshing(false);

			int listId = (int) args[2];

			if(listId == activeId) {

				final ArrayList<AlbumVK> albumVKs = (ArrayList<AlbumVK>) args[0];
				int offset = (int) args[1];

				allList = (boolean) args[3];

				if(albumVKs.size() == 0 && offset == 0){
					list.setAdapter(new EmptyAdapter("Список пуст"));
				}
				else {

					if(list.getAdapter() == null || !(list.getAdapter() instanceof AlbumsAdapter)){
						list.setAdapter(new AlbumsAdapter());
					}

					AlbumsAdapter albumsAdapter = (AlbumsAdapter) list.getAdapter();

					if(offset == 0)
						albumsAdapter.clear();

					albumsAdapter.addItems(albumVKs);

					/*

						init list click

					 */

					list.setClick(true);
				}


			}
			else
				Log.e("getPages", "not list");

		}
		else if(id == NotificationCenter.finishPlayer){
			// When playback finishes the bar is hidden; the next musicPlayerUpdate or showPlayer
			// redraws it.
			findViewById(R.id.player).setVisibility(View.GONE);
		}
		else if(id == NotificationCenter.updateDuration){
			// Only args[1], the current position, is used to move the progress bar.
			int currentDuration = (int) args[1];
			player_progress.setProgress(currentDuration);
		}
		else if(id == NotificationCenter.removeAudio && list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter) {

			AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();
			audioAdapter.remove(String.valueOf(args[0]));

		}
		else if(id == NotificationCenter.showPlayer){
			AudioVK audioVK = (AudioVK) args[0];
			updatePlayer(audioVK);
		}
		else if(id == NotificationCenter.updatePlayList && activeId == R.id.playlist && list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter){

			// A playlist change may be posted off the UI thread, so the queue is replayed as a
			// fresh first page on the UI thread.
			Helper.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					didReceivedNotification(NotificationCenter.audiosLoadet, MusicPlayer.audios, 0, activeId, true);
				}
			});

		}
		else if(id == NotificationCenter.updateAllList){
			try{
				// Redraws whatever adapter is on screen. With no adapter, the exception is
				// swallowed.
				list.getAdapter().notifyDataSetChanged();
			}
			catch (Throwable e){

			}
		}
		else{
			Log.e("getPages", String.valueOf(id));
		}
	}

	/**
	 * Fills the drawer header. A null user gives a placeholder named VK, with no photo and the
	 * logged-in user's id, so AvatarView still has a user to draw. The status text is set to
	 * online in both cases.
	 */
	private void setHeader(final UserVK userVK){

		if(!isAdded())
			return;

		final AvatarView avatarView = (AvatarView) headerLayout.findViewById(R.id.avatar);
		final TextView name = (TextView) headerLayout.findViewById(R.id.name);
		final TextView decs = (TextView) headerLayout.findViewById(R.id.decs);

		if(userVK != null){
			avatarView.setUser(userVK);
			name.setText(userVK.first_name + " " + userVK.last_name);
		}
		else{

			/*
                Set start header
             */

			UserVK placeholderUser = new UserVK();

			placeholderUser.last_name = null;
			placeholderUser.first_name = "VK";
			placeholderUser.isPhoto = false;
			placeholderUser.deactivated = false;
			placeholderUser.id = API.getInstance().userId;

			avatarView.setUser(placeholderUser);

			name.setText("VK");

		}

		decs.setText("online");

	}

	/**
	 * Undoes everything the search click set up: the flag, the expanded view, its focus and
	 * keyboard, and the back icon.
	 */
	private void closeSearch(){

		searchActive = false;

		if(switchMenuItem != null){
		}

		if(searchView != null){
			searchView.onActionViewCollapsed();
			searchView.clearFocus();
			Helper.hideKeyboard(searchView);
		}

		toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_drawer));

		// An empty query that is not submitted clears the filter, so the full list returns.
		list.search("", false);

	}

	/**
	 * The chosen directory reaches the activity under DirectoryPicker.PICK_DIRECTORY.
	 */
	private void selectFolder(String folder){
		getActivity().startActivityForResult(new Intent(getActivity(), DirectoryPicker.class).putExtra("startDir", folder), DirectoryPicker.PICK_DIRECTORY);
	}

	/**
	 * Maps a drawer id to the name used in analytics events. Ids without a case, such as
	 * new_music, mail_music or chats, map to X3.
	 */
	private String getNameList(int itemId){

		String nameList = null;

		switch (itemId){
			case R.id.playlist:
				nameList = "PlayList";
			break;
			case R.id.my_audios:
				nameList = "MyAudios";
			break;
			case R.id.new_audios:
				nameList = "Feed";
			break;
			case R.id.rec_audios:
				nameList = "Recommendations";
			break;
			case R.id.popular_audios:
				nameList = "Popular";
			break;
			case R.id.save_audios:
				nameList = "DownloadList";
			break;
			case R.id.phone_music:
				nameList = "PhoneMusic";
			break;
			case R.id.club_vk:
				nameList = "ClubVK";
			break;
			case R.id.post_vk:
				nameList = "PostVK";
			break;
			case R.id.settings:
				nameList = "Settings";
			break;
			case R.id.groups:
				nameList = "Groups";
			break;
			case R.id.friends:
				nameList = "Friends";
			break;
			case R.id.my_albums:
				nameList = "MyAlbums";
			break;
			default:
				nameList = "X3";
			break;

		}

		return nameList;
	}

	/**
	 * Shows a modal progress dialog while all of the user's audios are fetched. It then opens the
	 * picker for adding them to the album; an empty result only shows a toast.
	 */
	private void selectAudios(final AlbumVK albumVK){

		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "Загрузка", false);

		API.getInstance().getMyAudios(new API.OnAPIResult() {
			@Override
			public void onResult(Object res) {

				try{
					progressDialog.dismiss();
				}
				catch (Throwable e){

				}

				ArrayList<AudioVK> audioVKs = (ArrayList<AudioVK>) res;

				if( audioVKs.size() == 0 ){
					Toast.makeText(getContext(), "Нету ваших аудиозаписей", Toast.LENGTH_SHORT).show();
				}
				else{
					showAlert(audioVKs, albumVK);
				}

			}
		});

	}

	/**
	 * SelectAdapter lists the audios for the album's id and collects the chosen ones in selected.
	 * Save joins them with commas for moveToAlbum. Any failure while building the dialog is
	 * swallowed.
	 */
	private void showAlert(final ArrayList<AudioVK> audioVKs, final AlbumVK albumVK){

		try{

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(Html.fromHtml("Добавление музыки в <b>" + albumVK.title + "</b>"));

			final SelectAdapter adapter = new SelectAdapter(albumVK.id, audioVKs);
			builder.setAdapter(adapter, null);

			builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					API.getInstance().moveToAlbum(getContext(), TextUtils.join(",", adapter.selected), albumVK);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				}
			}).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				}
			}).setCancelable(false);


			builder.show();

		}
		catch (Throwable e){

		}

	}

	/**
	 * Asks for an album name in a dialog.
	 */
	private void createAlbum(){

		View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.alert_msg, null, false);

		final EditText msg = (EditText) viewInflated.findViewById(R.id.text);
		msg.setHint("Название альбома");

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Создать альбом").setView(viewInflated).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				dialog.cancel();
			}
		}).setPositiveButton("Создать", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				final String text = String.valueOf(msg.getText());

				// An empty name only posts showAds. A non-empty one creates the album, opens the
				// picker for it, appends it to the current AlbumsAdapter and then dismisses the
				// progress dialog.
				if(!TextUtils.isEmpty(text)){

					final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "Создаю", false);

					API.getInstance().createAlbum(text, new API.OnAPIResult() {
						@Override
						public void onResult(Object res) {
							// The cast below requires the albums list to still be on screen when
							// the result arrives.
							AlbumVK albumVK = (AlbumVK) res;
							selectAudios(albumVK);

							ArrayList<AlbumVK> albumVKs = new ArrayList<>();
							albumVKs.add(albumVK);

							((AlbumsAdapter) list.getAdapter()).addItems(albumVKs);

							try{
								progressDialog.dismiss();
							}
							catch (Throwable e){

							}


						}
					});
				}
				else
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);


			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Fetches logs grouped by tag and builds four titles, each with its entry count or a no-logs
     * marker. In the dialog, items 0 to 2 send their group, or a toast says it is empty. The
     * positive button sends the API error group.
     */
    private void showLogs(){

        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "Загрузка...", true, false);
		APIGet.getInstance().getLogs(new API.OnAPIResult() {
			@Override
			public void onResult(Object res) {

                try{
                    progressDialog.dismiss();
                }
                catch (Throwable e){

                }

				final ArrayMap<String,ArrayList<String>> logs = (ArrayMap<String,ArrayList<String>>) res;

				ArrayList<String> titles = new ArrayList<>();

				final ArrayList<String> downloads = new ArrayList<>();
				final ArrayList<String> musicPlayer = new ArrayList<>();
				final ArrayList<String> apiError = new ArrayList<>();
				final ArrayList<String> audioList = new ArrayList<>();

				if(logs.containsKey("DownloadService")){
					downloads.addAll(logs.get("DownloadService"));
					titles.add("Скачивание (" + downloads.size() + ")");
				}
				else
					titles.add("Скачивание (нет логов)");

				if(logs.containsKey("MusicPlayer")){
					musicPlayer.addAll(logs.get("MusicPlayer"));
					titles.add("Плеер (" + musicPlayer.size() + ")");
				}
				else
					titles.add("Плеер (нет логов)");

				if(logs.containsKey("APIError")){
					apiError.addAll(logs.get("APIError"));
					titles.add("Ошибки ВК (" + apiError.size() + ")");
				}
				else
					titles.add("Ошибки ВК (нет логов)");

				if(logs.containsKey(AudioAdapter.LOG)){
					audioList.addAll(logs.get(AudioAdapter.LOG));
					titles.add("Список музыки (" + audioList.size() + ")");
				}
				else
					titles.add("Список музыки (нет логов)");

				// The array is sized to the title list, so toArray fills it in place.
				final String[] stockArr = new String[titles.size()];

				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setTitle("Список логов");
				alert.setItems(titles.toArray(stockArr), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item){
							case 0:
								if(downloads.size() == 0){
									Toast.makeText(getContext(), "Нету логов для отправки", Toast.LENGTH_LONG).show();
								}
								else{
									AppLog.sendLogs(getContext(), "DownloadService", downloads);
								}

							break;
							case 1:
								if(musicPlayer.size() == 0){
									Toast.makeText(getContext(), "Нету логов для отправки", Toast.LENGTH_LONG).show();
								}
								else{
									AppLog.sendLogs(getContext(), "MusicPlayer", musicPlayer);
								}
							break;
							case 2:
								if(apiError.size() == 0){
									Toast.makeText(getContext(), "Нету логов для отправки", Toast.LENGTH_LONG).show();
								}
								else{
									AppLog.sendLogs(getContext(), "APIError", apiError);
                                }
								break;
						}
					}
				});
				alert.setPositiveButton("Отправить логи", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						AppLog.sendLogs(getContext(), "APIError", apiError);
					}
				}).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
					}
				});

				alert.show();

			}
		});
	}

	/**
	 * Builds an app-invite intent with a fixed message. Its result reaches the activity under
	 * request 3242, and any failure is swallowed.
	 */
	private void onInviteClicked() {
        try{
            Intent intent = new AppInviteInvitation.IntentBuilder("Посоветовать друзьям")
                    .setMessage("Новое приложение для скачки музыки ВК! Установи по ссылке: http://tunes-portal.example/")
                    .build();
            getActivity().startActivityForResult(intent, 3242);
        }
        catch (Throwable e){

        }
	}

    /**
     * Drag callback for reordering: vertical drag only, no swipe, enabled only in move mode. Each
     * step is forwarded with false for a visual move; when the drag ends, one onItemMove(dragFrom,
     * dragTo, true) commits it. For example, dragging row 2 down past 3 and 4 sends (2,3,false),
     * (3,4,false), then (2,4,true).
     */
    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

		/**
		 * -1 means no drag is in progress; clearView resets both fields after every drag.
		 */
		int dragFrom = -1;
		int dragTo = -1;

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

			return makeMovementFlags(dragFlags, 0);
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

			// When a drag starts, pending click runnables are cancelled so the same press is not
			// also treated as a tap.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
				list.cancelClickRunnables(false);
			}

			super.onSelectedChanged(viewHolder, actionState);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

			final int fromPosition = viewHolder.getAdapterPosition();
			final int toPosition = target.getAdapterPosition();

			// Only the first move of a drag records its start; dragTo follows the latest target.
			if (dragFrom == -1) {
				dragFrom =  fromPosition;
			}

			dragTo = toPosition;

			if(list.getAdapter() instanceof ItemTouchHelperAdapter) {
				((ItemTouchHelperAdapter) list.getAdapter()).onItemMove(fromPosition, toPosition, false);
			}

			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return isMove;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);

			if (list.getAdapter() instanceof ItemTouchHelperAdapter) {
				// A drag that never moved, or ended on its start row, commits nothing.
				if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
					((ItemTouchHelperAdapter) list.getAdapter()).onItemMove(dragFrom, dragTo, true);
				}
			}

			dragTo = -1;
			dragFrom = -1;
		}
	}

	/**
	 * Opens a color picker centred on the current text color. Confirming stores the picked color
	 * as the text color; cancelling changes nothing.
	 */
	private void selectColor(int oldColor) {

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		final ColorPickerView colorPickerView = new ColorPickerView(getContext());

		colorPickerView.setOldCenterColor(oldColor);

		linearLayout.addView(colorPickerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setView(linearLayout);
		alert.setTitle("Цвет текста");

		alert.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AppTheme.getInstance().setTextColor(colorPickerView.getColor());
			}
		}).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		}).show();

	}

}
