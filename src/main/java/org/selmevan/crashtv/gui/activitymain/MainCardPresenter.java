/*
 * Builds the cards shown in the main browse rows for channels, installed apps and videos.
 * onCreateViewHolder inflates a focusable card whose inner background switches between two colors
 * as focus changes. onBindViewHolder fills the title and image by item type, loading channel and
 * video images by URL. For channels, releasing the Menu key or a long click opens a popup that
 * flips the channel's favorite flag in the default shared preferences and then starts
 * ActivityMain. The context, preferences and image loader fields are set in onCreateViewHolder, so
 * binding and the popup rely on a view holder having been created first.
 */
package org.selmevan.crashtv.gui.activitymain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.selmevan.crashtv.ActivityMain;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.objects.App;
import org.selmevan.crashtv.objects.Channel;
import org.selmevan.crashtv.objects.Video;
import org.selmevan.crashtv.utils.Helpers;

class MainCardPresenter extends Presenter {

	/**
	 * Both colors are resolved once, from the fragment's context, and reused for every card.
	 */
	private final int mCardBackgroundNormal;
	private final int mCardBackgroundFocused;

	/**
	 * Reassigned on every onCreateViewHolder call; onBindViewHolder and showPopup read them.
	 */
	private Context mContext;
	private ImageLoader mImageLoader;
	private SharedPreferences mPreferences;

	public MainCardPresenter(MainFragment activityFragment) {
		mCardBackgroundNormal = ContextCompat.getColor(activityFragment.getContext(), R.color.activity_main_card_normal);
		mCardBackgroundFocused = ContextCompat.getColor(activityFragment.getContext(), R.color.activity_main_card_focused);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {

		mContext = parent.getContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
		mImageLoader = ImageLoader.getInstance();

		// Inflated with no parent; the card is then wrapped in the returned ViewHolder.
		View cardView = LayoutInflater.from(mContext).inflate(R.layout.activity_main_card, null);

		cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateCardBackgroundColor(v, hasFocus);
			}
		});

		cardView.setFocusable(true);
		cardView.setFocusableInTouchMode(true);

		// Sets the unfocused color at creation, because the focus listener only runs when focus
		// later changes.
		updateCardBackgroundColor(cardView, false);
		return new ViewHolder(cardView);
	}

	/**
	 * The color goes on the child with id activity_main_card, found under the given view, not on
	 * that view itself.
	 */
	private void updateCardBackgroundColor(View view, boolean selected) {
		view.findViewById(R.id.activity_main_card).setBackgroundColor(selected ? mCardBackgroundFocused : mCardBackgroundNormal);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {

		View cardView = viewHolder.view;
		// Channels and apps get this 7 dp inset around their logo; videos set zero padding so
		// their image fills the card.
		int mPadding = Helpers.dpToPx(7);
		ImageView mCardLogo= (ImageView) cardView.findViewById(R.id.activity_main_card_logo);
		TextView mCardTitle = (TextView) cardView.findViewById(R.id.activity_main_card_title);

		if(item instanceof Channel) {

			// Listeners are set on each bind because the item changes; onUnbindViewHolder removes
			// them so a recycled card cannot open a popup for a channel it no longer shows.
			cardView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean consumed = false;
					// Only the Menu key's release is consumed; every other key returns false so
					// navigation and clicks go on as usual.
					if(event.getAction() == KeyEvent.ACTION_UP) {
						if(keyCode == KeyEvent.KEYCODE_MENU) {
							showPopup(viewHolder.view, (Channel)item);
							consumed = true;
						}
					}
					return consumed;
				}
			});

			cardView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPopup(viewHolder.view, (Channel)item);
					return true;
				}
			});

			Channel mChannel = (Channel) item;
			mCardTitle.setText(mChannel.getName());
			mCardLogo.setPadding(mPadding, mPadding, mPadding, mPadding);
			try {
				// The URL is the server URL followed directly by "logos?id=" and the channel id,
				// so a channel with id 12 requests "logos?id=12" on that server.
				mImageLoader.displayImage(Helpers.getServerUrl(viewHolder.view.getContext())+"logos?id="+mChannel.getId(), mCardLogo);
			} catch(Exception e) {
				e.printStackTrace();
				Helpers.initImageLoader(mContext);
				mImageLoader.displayImage(Helpers.getServerUrl(viewHolder.view.getContext())+"logos?id="+mChannel.getId(), mCardLogo);
			}
		} else if(item instanceof App) {
			App mApp = (App) item;
			mCardTitle.setText(mApp.getLabel());
			// App icons come straight from the App object, with no network load.
			mCardLogo.setImageDrawable(mApp.getIcon());
			mCardLogo.setPadding(mPadding, mPadding, mPadding, mPadding);
		} else if(item instanceof Video) {
			Video mVideo = (Video) item;
			mCardTitle.setText(mVideo.getTitle());
			mCardLogo.setPadding(0, 0, 0, 0);
			mImageLoader.displayImage(Helpers.getServerUrl(viewHolder.view.getContext())+"videologo?id="+mVideo.getId(), mCardLogo);
		}
	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
		viewHolder.view.setOnKeyListener(null);
		viewHolder.view.setOnLongClickListener(null);
	}
	
	private void showPopup(final View v, final Channel channel) {
		PopupMenu mPopupMenu = new PopupMenu(v.getContext(), v, Gravity.CENTER);
		// Picks the menu resource from the channel's current favorite state.
		mPopupMenu.inflate(channel.isFavorite() ? R.menu.activity_main_channel_popup_favorite : R.menu.activity_main_channel_popup_nonfavorite);
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			@SuppressLint("ApplySharedPref")
			public boolean onMenuItemClick(MenuItem item) {

				// Any item in the menu toggles the flag stored under "favchannel_" plus the
				// channel id; commit writes it synchronously, before ActivityMain is started.
				SharedPreferences.Editor ed = mPreferences.edit();

				if(channel.isFavorite()) {
					ed.putBoolean("favchannel_" + channel.getId(), false);
				} else {
					ed.putBoolean("favchannel_"+channel.getId(), true);
				}
				ed.commit();
				v.getContext().startActivity(new Intent(v.getContext(), ActivityMain.class));

				return true;
			}
		});
		mPopupMenu.show();
	}
}
