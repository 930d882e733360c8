/*
 * Lets the user drop ads based on how many of their friends also use the app. On creation it reads
 * the stored user count from AppSettings: at five or more it removes itself through the host
 * activity's FragmentListener, and at three or four it hides one view. Tapping the button fetches
 * the friends who use the app on a background thread and stores their count, or zero on any
 * failure. showCount then moves back to the UI thread, dismisses the progress dialog and lets
 * showAlert pick a message and the notification to post.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.UI;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsFragment extends Fragment
{

	/**
	 * Stays null when the host activity does not implement FragmentListener; the self-removal at
	 * five or more users is then skipped and the screen is built normally.
	 */
	private FragmentListener fragmentListener = null;
	/**
	 * Assigned on each button tap and dismissed in showCount; it is null until the first tap.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof FragmentListener)
		{
			this.fragmentListener = (FragmentListener)activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance across configuration changes, so its fields survive them.
		setRetainInstance(true);

		int userApp = AppSettings.getInstance().getUserApp();

		// Compares the raw stored count, before showAlert subtracts the user.
		if (userApp >= 5)
		{
			if (fragmentListener != null)
			{
				Toast.makeText(getContext(), "Реклама убрана", Toast.LENGTH_SHORT).show();
				// Removed once the transaction adding it has finished; a nested one would throw.
				Helper.runOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						fragmentListener.remove(AdsFragment.this);
					}
				});
				return;
			}
		}
		else if (userApp >= 3)
		{
			getView().findViewById(R.id.tri).setVisibility(View.GONE);
		}

		final View appBar = getView().findViewById(R.id.appBarList);

		// The app bar gets the theme color and a top padding equal to the status bar height only
		// when that height is known.
		if (UI.statusBarHeight != 0)
		{
			assert appBar != null;
			appBar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
			appBar.setPadding(0, UI.statusBarHeight, 0, 0);
		}

		final Toolbar mainToolbar = (Toolbar)getView().findViewById(R.id.mainToolBar);
		mainToolbar.setTitle("Отключить рекламу");

		getView().findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				progressDialog = ProgressDialog.show(getContext(), "", "Загрузка...", true);

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{

						JSONObject response = null;

						try
						{
							// The request runs off the UI thread; the stored value is the length
							// of response.items.
							response = API.getInstance().get(new API.Params("friends.getAppUsers"));

							if (response == null)
							{
								// A null response stores zero and shows the dialog at once; the
								// return skips the second showCount at the end.
								AppSettings.getInstance().setUserApp(0);
								showCount();
								return;
							}

							if (response.has("response"))
							{
								response = response.getJSONObject("response");

								if (response.has("items"))
								{
									JSONArray items = response.getJSONArray("items");
									AppSettings.getInstance().setUserApp(items.length());
								}
								else
								{
									AppSettings.getInstance().setUserApp(0);
								}
							}
							else
							{
								AppSettings.getInstance().setUserApp(0);
							}
						}
						catch (Throwable e)
						{
							// Any error, including JSON parsing, also stores zero, so the user
							// still gets the dialog, reporting no friends.
							AppSettings.getInstance().setUserApp(0);
						}

						showCount();
					}
				}).start();
			}
		});
	}

	private void showAlert()
	{
		int r = AppSettings.getInstance().getUserApp();

		// The user is counted among the app users, so exclude them
		if (r >= 1)
		{
			// r is at least 1 here, so abs leaves the result unchanged; for example 6 stored users
			// gives 5 friends and the full removal text, while 4 gives 3 and the banner text.
			r = Math.abs(r - 1);
		}

		String title = "У вас " + Helper.declOfNum(r, new String[]{"друг", "друга", "друзей"});

		String text = "";
		String button = "";

		if (r >= 5)
		{
			text = "Ура! Вы можете убрать всю рекламу!";
			button = "Убрать";
		}
		else if (r >= 3)
		{
			text = "Вы можете убрать рекламу снизу!" + " Скажите <b>пусть твои друзья установят приложения</b>" + ", и мы <b>уберем всплывающую рекламу</b>! :)";
			button = "Убрать баннер";
		}
		else
		{
			text = "К сожелению Вы не можете отключить рекламу. <br><br><b>Попросите своих друзей установить приложение, и Мы уберем рекламу</b> :)";
			button = "Хорошо";
		}

		// Copied to a final local so the anonymous listener can read it.
		final int fr = r;

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(title);
		alert.setCancelable(false);
		alert.setMessage(Html.fromHtml(text));
		alert.setPositiveButton(button, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Fewer than three friends posts showAds with 0; otherwise reInitFragments is
				// posted.
				if (fr < 3)
				{
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
				}
				else
				{
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments);
				}
			}
		}).show();
	}

	private void showCount()
	{
		// Called from the worker thread, while the dialog and the alert must be handled on the UI
		// thread.
		Helper.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Any error from dismissing is ignored so the alert is still shown.
					progressDialog.dismiss();
				}
				catch (Throwable e)
				{

				}
				showAlert();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.hide_ads, container, false);

		view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());

		return view;
	}

	/**
	 * No arguments are set; all state comes from AppSettings.
	 */
	public static AdsFragment newInstance()
	{
		AdsFragment fragment = new AdsFragment();
		return fragment;
	}
}
