/*
 * Shows the main TV browse screen: a favorites row, one row per channel category, a videos row, an
 * installed-apps row and a system row with settings and logout. onActivityCreated reads the stored
 * username and password, lists launcher apps, shows a progress dialog and hands this fragment to a
 * MessagesDownloader as its callback. The callbacks then run in a chain: messages are shown as
 * dialogs, then categories, then channels and then videos are fetched, and the last step builds
 * the rows and attaches the click listeners. A failed category or channel download, empty
 * credentials or a logout dismisses the dialog and asks ActivityMain for its login view.
 * mCategories, mChannels and mVideos are filled along that chain and read together in loadRows, so
 * the rows can only be built once all three are set.
 */
package org.selmevan.crashtv.gui.activitymain;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.selmevan.crashtv.ActivityMain;
import org.selmevan.crashtv.ActivitySettings;
import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.ActivityVideo;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.interfaces.ICategoriesDownloadCallback;
import org.selmevan.crashtv.interfaces.IChannelsDownloadCallback;
import org.selmevan.crashtv.interfaces.IMessagesDownloadCallback;
import org.selmevan.crashtv.interfaces.IVideosDownloadCallback;
import org.selmevan.crashtv.objects.App;
import org.selmevan.crashtv.objects.Category;
import org.selmevan.crashtv.objects.Channel;
import org.selmevan.crashtv.objects.Message;
import org.selmevan.crashtv.objects.OptionsButton;
import org.selmevan.crashtv.objects.Video;
import org.selmevan.crashtv.utils.CategoriesDownloader;
import org.selmevan.crashtv.utils.ChannelsDownloader;
import org.selmevan.crashtv.utils.Log;
import org.selmevan.crashtv.utils.MessagesDownloader;
import org.selmevan.crashtv.utils.VideosDownloader;

public class MainFragment extends BrowseFragment implements ICategoriesDownloadCallback, IChannelsDownloadCallback, IVideosDownloadCallback, IMessagesDownloadCallback {


	/**
	 * Holds one ListRow per screen row; loadRows clears and refills it.
	 */
	private ArrayObjectAdapter mRowsAdapter;

	private ProgressDialog mLoadingDialog;

	private PackageManager pm;

	private ArrayList<App> mApps;
	private ArrayList<Channel> mChannels;
	private ArrayList<Category> mCategories;
	private ArrayList<Video> mVideos;

	/**
	 * Points at the most recently built message dialog and is set back to null when a dialog is
	 * confirmed or dismissed.
	 */
	private AlertDialog.Builder messageBuilder;

	private SharedPreferences mPreferences;
	/**
	 * Read once in onActivityCreated, with "" when unset, and passed to the channel and video
	 * downloaders.
	 */
	private String mUsername, mPassword;

	@Override
	public void onCategoriesDownloadComplete(ArrayList<Category> categories) {
		// Second step of the chain: the categories are kept and the channels download starts with
		// the stored credentials.
		mCategories = categories;
		(new ChannelsDownloader(getActivity())).getChannels(this, mUsername, mPassword);
	}

	@Override
	public void onCategoriesDownloadFail() {
		loadLoginView();
	}

	@Override
	public void onChannelsDownloadComplete(ArrayList<Channel> channels) {
		// Third step: the channels are kept and the videos download starts.
		mChannels = channels;
		(new VideosDownloader(getContext())).getVideos(this, mUsername, mPassword);
	}

	@Override
	public void onChannelsDownloadFail() {
		Log.out("Channels Download fail");
		loadLoginView();
	}

	@Override
	public void onVideosDownloadComplete(ArrayList<Video> videos) {
		mVideos = videos;
		// Rows are built before the listeners are attached, so clicks are only handled once every
		// row exists.
		loadRows();
		setupEventListeners();
	}

	@Override
	public void onMessagesDownloaded(ArrayList<Message> messages) {

		Log.out("Messages", "Download complete");

		// An empty list shows no dialog, but the chain still goes on to the categories.
		if(messages.size() > 0) {

			Log.out("Messages", "Have new Messages!");

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							messageBuilder = null;
							break;
						default:
							messageBuilder = null;
							break;
					}
				}
			};

			DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					messageBuilder = null;
				}
			};

			// One dialog is shown per message without waiting, so several can stack; a failure
			// while building one is logged and the loop goes on to the next.
			for (Message message : messages) {
				try {
					messageBuilder = new AlertDialog.Builder(getActivity());
					messageBuilder.setMessage(message.getTitle()+"\n\n"+message.getText()).setPositiveButton("OK", dialogClickListener)
							.setOnDismissListener(dialogDismissListener).show();
				} catch (Exception e) {
					Log.err("MessagesDialogBuilder", e.getMessage(), getContext());
				}
			}
		}

		(new CategoriesDownloader(this)).getCategories();
	}

	@Override
	public Context getContext() {
		// Returns the application context, not the activity, so every getContext() call in this
		// class needs the fragment to be attached and yields a non-activity context.
		return getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The adapter is created before setAdapter and before any download result can reach
		// loadRows.
		mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		mUsername = mPreferences.getString("username", "");
		mPassword = mPreferences.getString("password", "");

		pm = getContext().getPackageManager();
		mApps = getApps();

		setupUIElements();
		setAdapter(mRowsAdapter);

		// Either credential being empty sends the user to the login view.
		if(mUsername.isEmpty() || mPassword.isEmpty()) {
			loadLoginView();
		}

		// Indeterminate progress dialog; it is dismissed at the end of loadRows or by
		// loadLoginView.
		mLoadingDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.downloading_wait), true);

		new MessagesDownloader(this);
	}

	private ArrayList<App> getApps() {

		ArrayList<App> apps = new ArrayList<>();

		// ACTION_MAIN with CATEGORY_LAUNCHER matches each launcher activity, so an app with two
		// launcher activities yields two entries.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> applications = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);

		for(ResolveInfo appInfo : applications) {
			App app = new App(appInfo.loadLabel(pm).toString(), pm.getApplicationIcon(appInfo.activityInfo.applicationInfo), appInfo.activityInfo.packageName);
			// This app's own package is left out of the list.
			if(!app.getPackageName().equals("org.selmevan.crashtv")) {
				apps.add(app);
			}
		}

		return apps;
	}

	private void setupUIElements() {

		// Needs the fragment's view to exist, which holds by the time onActivityCreated runs.
		getView().setBackground(ContextCompat.getDrawable(getContext(), R.drawable.main_background));

		setBadgeDrawable(ContextCompat.getDrawable(getContext(), R.drawable.activity_main_splash));
		setHeadersState(HEADERS_ENABLED);
		setHeadersTransitionOnBackEnabled(true);
		setBrandColor(ContextCompat.getColor(getContext(), R.color.activity_main_fastlane_background));
	}

	private void loadLoginView() {

		// The null check covers a call made before the progress dialog exists, such as the
		// empty-credentials path in onActivityCreated.
		if(mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}

		((ActivityMain)getActivity()).setLoginView();
	}

	private void loadRows() {

		// Clearing first keeps a rebuild from adding every row twice.
		mRowsAdapter.clear();

		MainCardPresenter cardPresenter = new MainCardPresenter(this);

		// The favorites row is added only when at least one channel is a favorite, and favorite
		// channels appear only in this row.
		if(isHaveFavoriteChannels(mChannels)) {

			ArrayObjectAdapter channelsRowAdapter = new ArrayObjectAdapter(cardPresenter);
			mRowsAdapter.add(new ListRow(new HeaderItem(getResources().getString(R.string.favorites)), channelsRowAdapter));

			for (Channel channel : mChannels) {
				if (channel.isFavorite()) {
					channelsRowAdapter.add(channel);
				}
			}
		}

		// Every category gets a row, even when no non-favorite channel belongs to it.
		for(Category category : mCategories) {

			ArrayObjectAdapter channelsRowAdapter = new ArrayObjectAdapter(cardPresenter);
			mRowsAdapter.add(new ListRow(new HeaderItem(category.getName()), channelsRowAdapter));

			for(Channel channel : mChannels) {
				// A channel with category id 3 that is not a favorite goes in the row of the
				// category whose id is 3; if it is a favorite, it is left out here and shown only
				// under favorites.
				if((channel.getCategory() == category.getId()) && !channel.isFavorite()) {
					channelsRowAdapter.add(channel);
				}
			}
		}

		// The videos row is skipped when the list is empty, while the applications row below is
		// always added, even with no apps.
		if(mVideos.size() > 0) {

			ArrayObjectAdapter videoRowAdapter = new ArrayObjectAdapter(cardPresenter);
			mRowsAdapter.add(new ListRow(new HeaderItem(getContext().getResources().getString(R.string.videos)), videoRowAdapter));

			for(Video video: mVideos) {
				videoRowAdapter.add(video);
			}
		}

		ArrayObjectAdapter appsRowAdapter = new ArrayObjectAdapter(cardPresenter);
		mRowsAdapter.add(new ListRow(new HeaderItem(getContext().getResources().getString(R.string.applications)), appsRowAdapter));

		for(App app : mApps) {
			appsRowAdapter.add(app);
		}

		HeaderItem gridHeader = new HeaderItem(getResources().getString(R.string.system));

		// The system row uses its own presenter, since its items are OptionsButton objects, not
		// channels, apps or videos.
		GridItemPresenter mGridPresenter = new GridItemPresenter();

		ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
		gridRowAdapter.add(new OptionsButton(OptionsButton.TYPE_SETTINGS, getResources().getString(R.string.settings), ContextCompat.getDrawable(getContext(), R.drawable.activity_main_settings)));
		gridRowAdapter.add(new OptionsButton(OptionsButton.TYPE_LOGOUT, getResources().getString(R.string.logout), ContextCompat.getDrawable(getContext(), R.drawable.activity_main_logout)));
		mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));

		mLoadingDialog.dismiss();
	}

	private void setupEventListeners() {
		setOnItemViewClickedListener(new ItemViewClickedListener());
		setOnItemViewSelectedListener(new ItemViewSelectedListener());
	}

	/**
	 * Stops at the first favorite found; an empty list gives false.
	 */
	private boolean isHaveFavoriteChannels(ArrayList<Channel> channels) {

		boolean found = false;

		for(Channel channel : channels) {
			if(channel.isFavorite()) {
				found = true;
				break;
			}
		}

		return found;
	}

	private final class ItemViewClickedListener implements OnItemViewClickedListener {

		@SuppressLint("ApplySharedPref")
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

			if(item instanceof Channel) {
				Intent mIntent = new Intent(getContext(), ActivityTv.class);
				// The player receives the whole channel list plus the id of the channel to start
				// with.
				mIntent.putExtra("channels", mChannels);
				mIntent.putExtra("playchannel", ((Channel)item).getId());
				startActivity(mIntent);
			} else if(item instanceof Video) {
				Intent mIntent = new Intent(getContext(), ActivityVideo.class);
				mIntent.putExtra("playvideo", ((Video)item).getId());
				mIntent.putExtra("title", ((Video)item).getTitle());
				startActivity(mIntent);
			} else if(item instanceof App) {
				Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(((App)item).getPackageName());
				getContext().startActivity(launchIntent);
			} else if(item instanceof OptionsButton) {
				switch (((OptionsButton)item).getType()) {
					case OptionsButton.TYPE_SETTINGS:
						Intent mIntent = new Intent(getContext(), ActivitySettings.class);
						// FLAG_ACTIVITY_NEW_TASK is needed because getContext() returns the
						// application context, which cannot start an activity without it.
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getContext().startActivity(mIntent);
						break;
					case OptionsButton.TYPE_LOGOUT:
						// Logout blanks both credentials with a synchronous commit, so the empty
						// values are stored before the login view is requested.
						SharedPreferences.Editor ed = mPreferences.edit();
						ed.putString("username", "");
						ed.putString("password", "");
						ed.commit();
						loadLoginView();
						break;
					default:
						break;
				}
			}
		}
	}

	private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
		@Override
		public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
		}
	}

	/**
	 * Builds the settings and logout cards; unlike MainCardPresenter, it colors the card's root
	 * view and looks up the color again on every focus change.
	 */
	private class GridItemPresenter extends Presenter {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent) {

			final View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_options_card, null);

			card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					card.setBackgroundColor(hasFocus ? ContextCompat.getColor(getContext(), R.color.activity_main_card_focused) : ContextCompat.getColor(getContext(), R.color.activity_main_card_normal));
				}
			});

			card.setFocusable(true);
			card.setFocusableInTouchMode(true);

			card.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.activity_main_card_normal));

			return new ViewHolder(card);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, Object item) {
			
			ImageView cardLogo = (ImageView) viewHolder.view.findViewById(R.id.activity_main_options_card_logo);
			TextView cardTitle = (TextView) viewHolder.view.findViewById(R.id.activity_main_options_card_title);

			// The cast holds because this presenter only backs the system row, which holds only
			// OptionsButton items.
			cardLogo.setImageDrawable(((OptionsButton)item).getIcon());
			cardTitle.setText(((OptionsButton)item).getTitle());
		}

		@Override
		public void onUnbindViewHolder(ViewHolder viewHolder) {
		}
		
	}
}
