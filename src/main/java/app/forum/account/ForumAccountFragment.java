/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * sign-in state, and one with people and statistics links. onActivityCreated looks up the Account
 * for the module id argument, hides both cards and starts LoadAccountTask. That task fetches forum
 * info and the user in the background, then builds AccountCardList and ForumCardList from the
 * account and shows them. Each row carries a string key that its click listener maps to an
 * activity launch or, for sign-out, a confirmation dialog followed by LogoutTask. The options menu
 * offers refresh and, when the account permits, a search view that passes queries to a search
 * activity.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.feed.util.BackgroundTask;
import app.feed.util.MenuUtils;
import app.core.data.model.Account;
import app.feed.common.ColorUtils;
import app.feed.common.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

import net.i_Favorites.TVnews.R;

/**
 * The fragment is its own search view query and close listener, which setupSearchView registers.
 * appContext is filled in onCreate, and moduleId, account and both cards in onActivityCreated; the
 * inner classes read these through the outer instance.
 */
public class ForumAccountFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	/**
	 * Application object cast from the activity in onCreate; every other method reaches the forum
	 * manager, settings and theme helper through it, so nothing may use it before onCreate.
	 */
	public ApplicationContext appContext;

	/**
	 * Assigned in onCreateOptionsMenu and null until the menu is built, hence the null check
	 * before collapsing it.
	 */
	public MenuItem searchItem = null;
	public SearchView searchView;

	public long moduleId;
	public Account account;
	public CardViewNative accountCard;
	public CardViewNative forumCard;

	/**
	 * Most recently started load; onOptionsItemSelected checks its status so a refresh does not
	 * start a second load while one runs.
	 */
	public LoadAccountTask loadTask;

	/**
	 * Opens the search activity for this module with the submitted text and collapses the expanded
	 * search action. Returning true tells SearchView the query is handled, so it does not fire its
	 * own search intent.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);

		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Returning false leaves typing to SearchView's default handling; no live filtering happens
	 * here.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Returning false lets SearchView clear and collapse itself as usual.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Runs after onCreate and onCreateView, so appContext is set and the card views are in the
	 * activity's view tree. Bundle.getLong yields 0 when ARG_MODULE_ID is absent, and that id is
	 * then used for every lookup and intent. Both cards start hidden and are revealed only in
	 * LoadAccountTask.onPostExecute.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		moduleId = getArguments().getLong("ARG_MODULE_ID");
		account = appContext.forumManager.getAccount(moduleId);

		accountCard = getActivity().findViewById(
				net.i_Favorites.TVnews.R.id.card_account);
		accountCard.setVisibility(View.GONE);
		forumCard = getActivity().findViewById(
				net.i_Favorites.TVnews.R.id.card_forum);
		forumCard.setVisibility(View.GONE);

		// This first load is started without the status check that the refresh item uses.
		loadTask = new LoadAccountTask();
		loadTask.execute();
	}

	/**
	 * Only request code 111 reloads the account here. The sign-in and sign-up rows launch with
	 * codes 3 and 7 through the host activity's startActivityForResult, not through this fragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 111) {
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Makes the host call onCreateOptionsMenu and onOptionsItemSelected on this fragment.
		this.setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/**
	 * Builds the refresh and search items. Search is hidden when the account neither allows guest
	 * search nor is signed in, and also when the host is not MainActivity; otherwise the search
	 * view is wired up and both icons are tinted. LoadAccountTask invalidates the menu after each
	 * load, so this runs again with the fresh sign-in state. Any exception is logged and the
	 * inflated menu is kept as it stands.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,
									MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(net.i_Favorites.TVnews.R.menu.forum_browse_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(net.i_Favorites.TVnews.R.id.menu_refresh);
			searchItem = menu.findItem(net.i_Favorites.TVnews.R.id.menu_search);

			// Example: with guest search off and the account signed out, the item is hidden; after
			// a sign-in and the next load's menu invalidation, the else branch shows it.
			if (!account.isGuestSearchAllowed() && !account.isSignedIn()) {
				searchItem.setVisible(false);
			} else {
				if (getActivity() instanceof MainActivity) {
					searchItem.setVisible(true);
					searchView = (SearchView) searchItem.getActionView();
					setupSearchView();

					// The tint depends only on whether the theme's action-bar background parses to
					// exactly Color.WHITE; any other colour takes the grey600 branch.
					if (ColorUtils.parseColor(appContext.uiHelper.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
						refreshItem
								.setIcon(net.i_Favorites.TVnews.R.drawable.refresh);
						MenuUtils.tintIcon(appContext, refreshItem,
								net.i_Favorites.TVnews.R.color.white);
						searchItem
								.setIcon(net.i_Favorites.TVnews.R.drawable.magnify);
						MenuUtils.tintIcon(appContext, searchItem,
								net.i_Favorites.TVnews.R.color.white);
					} else {
						refreshItem
								.setIcon(net.i_Favorites.TVnews.R.drawable.refresh);
						MenuUtils.tintIcon(appContext,
								refreshItem,
								net.i_Favorites.TVnews.R.color.grey600);
						searchItem
								.setIcon(net.i_Favorites.TVnews.R.drawable.magnify);
						MenuUtils.tintIcon(appContext, searchItem,
								net.i_Favorites.TVnews.R.color.grey600);
					}
				} else {
					searchItem.setVisible(false);
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * The layout follows the theme and must contain the progress bar that showProgressBar and
	 * fadeOutProgress find by id. Inflating with a null parent means the root's XML layout params
	 * are not applied by the inflater.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if (appContext.uiHelper.isDarkTheme()) {
			return inflater.inflate(net.i_Favorites.TVnews.R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(net.i_Favorites.TVnews.R.layout.forum_account_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// A refresh starts a new load only when none exists or the last one has finished, so
		// repeated taps during a load are ignored.
		if (menuItem.getItemId() == net.i_Favorites.TVnews.R.id.menu_refresh) {
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-shows this fragment's menu items on every resume.
		setMenuVisibility(true);
	}

	/**
	 * Loads what the account screen needs, then rebuilds both cards; onPreExecute shows the
	 * progress bar and onPostExecute fades it out.
	 */
	public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		public void onPreExecute() {
			showProgress(ForumAccountFragment.this);
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// Each step is skipped when its data is already on the account, so a refresh after
				// a full load makes none of these calls.
				if (account.forumInfo == null) {
					appContext.forumManager.loadForumInfo(moduleId);
				}

				if (account.user == null) {
					// With no user loaded and no session, it signs in with the pair stored in
					// settings. The sign-out dialog sets both to null before the module reloads.
					if (!appContext.forumManager.isSignedIn()) {
						String username = appContext.settings.getForumUserName(account);
						String password = appContext.settings.getForumPassword(account);
						appContext.forumManager.signIn(username, password);
					}

					appContext.forumManager.loadUser(moduleId);
				}

				return true;

			} catch (Exception ex) {
				// Failures are logged and reported as false; onPostExecute does not branch on the
				// result and builds the cards from whatever the account holds.
				Logger.error(ex);
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {

			// The task can outlive the fragment; once it is detached, getActivity() can be null,
			// so it stops before touching views or the menu.
			if (!isAdded()) {
				return;
			}

			// A new card list is built on every load, so rows reflect the account's current
			// sign-in state and flags.
			AccountCardList accountCardList = new AccountCardList(appContext);
			accountCardList.init();

			// The first load sets the card. Later loads pass the new card to replaceCard instead of
			// setting it again.
			if (accountCard.getCard() == null) {
				accountCard.setCard(accountCardList);
			} else {
				accountCard.replaceCard(accountCardList);
			}
			accountCard.setVisibility(View.VISIBLE);

			ForumCardList forumCardList = new ForumCardList(appContext);
			forumCardList.init();

			if (forumCard.getCard() == null) {
				forumCard.setCard(forumCardList);
			} else {
				forumCard.replaceCard(forumCardList);
			}
			forumCard.setVisibility(View.VISIBLE);

			hideProgress(ForumAccountFragment.this);
			// The options menu was built before the account loaded: rebuilt so that search follows
			// the signed-in user.
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

	}

	/**
	 * Account card: rows depend on whether the account is signed in and on its feature flags, and
	 * each row's key selects the action in AccountItem's click listener.
	 */
	public class AccountCardList extends CardWithList {

		public List<CardWithList.ListObject> items;

		public AccountCardList(Context context) {
			super(context);
		}

		@Override
		public List<CardWithList.ListObject> initChildren() {

			// Rows go into a new list on each call, in a fixed order. Example: signed out with
			// sign-up enabled gives SIGNIN, SIGNUP; signed in with messages on and conversations
			// off gives MESSAGE, PROFILE, SIGNOUT.
			items = new ArrayList<CardWithList.ListObject>();

			if (!getAccount(ForumAccountFragment.this).isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.sign_in);
				item.key = "SIGNIN";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.account_outline;
				items.add(item);
			}

			if (!getAccount(ForumAccountFragment.this).isSignedIn()
					&& getAccount(ForumAccountFragment.this).isSignUpEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.sign_up);
				item.key = "SIGNUP";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.account_outline;
				items.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn()
					&& getAccount(ForumAccountFragment.this).isMessageEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.messages);
				item.key = "MESSAGE";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.message_text_outline;
				items.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn()
					&& getAccount(ForumAccountFragment.this).isConversationEnabled()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.conversations);
				item.key = "CONVERSATION";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.message_text_outline;
				items.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.profile);
				item.key = "PROFILE";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.account_outline;
				items.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isSignedIn()) {
				AccountItem item = new AccountItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.sign_out);
				item.key = "SIGNOUT";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.logout_variant;
				items.add(item);
			}

			return items;
		}

		/**
		 * Matches the theme choice in onCreateView; both layouts must provide the row_label,
		 * row_value and icon ids that setupChildView looks up.
		 */
		@Override
		public int getChildLayoutId() {
			if (appContext.uiHelper.isDarkTheme()) {
				return net.i_Favorites.TVnews.R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return net.i_Favorites.TVnews.R.layout.forum_account_cardwithlist_item_light;
			}
		}

		/**
		 * When signed in with a non-empty user name, the title is that name and the user's avatar
		 * URL goes to the header. Otherwise the title is the generic account string and avatarUrl
		 * stays null, so the header shows the themed default avatar.
		 */
		@Override
		public CardHeader initCardHeader() {

			AccountHeaderCard header = new AccountHeaderCard(getContext());
			if (getAccount(ForumAccountFragment.this).isSignedIn() && !TextUtils.isEmpty(getAccount(ForumAccountFragment.this).user.userName)) {
				header.setTitle(getAccount(ForumAccountFragment.this).user.userName);
				header.avatarUrl = getAccount(ForumAccountFragment.this).user.avatarUrl;

			} else {
				header.setTitle(getString(net.i_Favorites.TVnews.R.string.account));
			}

			return header;
		}

		/**
		 * Binds one row into the view the card list supplies; convertView is used without a null
		 * check, so the library must pass an inflated child layout. initChildren never sets value,
		 * so row_value shows empty text.
		 */
		@Override
		public View setupChildView(int position, CardWithList.ListObject object,
										View convertView, ViewGroup parent) {

			TextView labelView = convertView.findViewById(net.i_Favorites.TVnews.R.id.row_label);
			TextView valueView = convertView.findViewById(net.i_Favorites.TVnews.R.id.row_value);
			ImageView iconView = convertView.findViewById(R.id.icon);

			AccountItem item = (AccountItem) object;

			labelView.setText(item.label);
			valueView.setText(item.value);

			iconView.setImageResource(item.iconResId);
			// The icon takes row_value's current text colour, so it follows whichever dark or
			// light item layout getChildLayoutId picked.
			iconView.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}

		@Override
		public void initCard() {
		}

		/**
		 * One account row: label and icon for display, key for click dispatch, and value for the
		 * second text view.
		 */
		public class AccountItem extends CardWithList.DefaultListObject {

			public String label;
			public int iconResId;
			public String key;
			public String value;

			/**
			 * The listener is attached at construction, so every row created in initChildren
			 * handles its own click.
			 */
			public AccountItem(Card card) {
				super(card);
				initClickListener();
			}

			public final void initClickListener() {

				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view, int position,
								  CardWithList.ListObject row) {
						// Dispatches on the row key; every branch passes the module id so the
						// target works on the same forum. PROFILE also sends the user name and id,
						// and re-checks sign-in because the account can change after the card was
						// built.
						AccountItem item = (AccountItem) row;

						if (item.key.equals("MESSAGE")) {
							Intent intent = new Intent(appContext,
									ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);

						} else if (item.key.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext,
									ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);

						} else if (item.key.equals("SETTINGS")) {
							Intent intent = new Intent(appContext,
									ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);

						} else if (item.key.equals("PEOPLE")) {
							Intent intent = new Intent(appContext,
									ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);

						} else if (item.key.equals("PROFILE")) {
							if (getAccount(ForumAccountFragment.this).isSignedIn()) {
								Intent intent = new Intent(appContext,
										ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra(
										"ARG_USER_NAME",
										getAccount(ForumAccountFragment.this).user.userName);
								intent.putExtra(
										"ARG_USER_ID",
										getAccount(ForumAccountFragment.this).user.userId);
								appContext.startActivity(intent);
							}

						} else if (item.key.equals("SIGNIN")) {
							Intent intent = new Intent(appContext,
									ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Started from the activity so that a result can come back; the
							// appContext.startActivity calls used by the other rows return none.
							getActivity().startActivityForResult(intent, 3);

						} else if (item.key.equals("SIGNUP")) {
							Intent intent = new Intent(appContext,
									ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);

						} else if (item.key.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; the "no" button only dismisses
							// the dialog.
							new MaterialAlertDialogBuilder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(
											getString(net.i_Favorites.TVnews.R.string.sign_out_prompt))
									.setPositiveButton(
											getString(net.i_Favorites.TVnews.R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													// The user and both stored credentials are cleared
													// before the reload because LoadAccountTask signs in
													// with the stored pair whenever account.user is
													// null. Clearing them stops the reload from reusing
													// them.
													getAccount(ForumAccountFragment.this).user = null;
													appContext.settings.setForumUserName(
															getAccount(ForumAccountFragment.this),
															null);
													appContext.settings.setForumPassword(
															getAccount(ForumAccountFragment.this),
															null);

													new LogoutTask()
															.execute();

													// Only a MainActivity host reloads the module; other
													// hosts keep showing the current cards.
													if (getActivity() instanceof MainActivity) {
														((MainActivity) getActivity()).reloadModule(
																true, false, moduleId);
													}
												}
											})
									.setNegativeButton(
											getString(net.i_Favorites.TVnews.R.string.no),
											null).show();
						}
					}
				});
			}
		}

		/**
		 * Header for the account card, with an avatar image and a themed title.
		 */
		public class AccountHeaderCard extends CardHeader {

			public String avatarUrl;

			public AccountHeaderCard(Context context) {
				super(context, net.i_Favorites.TVnews.R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup view, View convertView) {

				// An empty or null avatarUrl loads the dark or light default avatar resource; any
				// other value is parsed as a URI and fetched. setOldController lets Fresco reuse
				// the view's existing controller, and setRetainImageOnFailure(false) does not keep
				// the last image when a request fails. Errors while building the request are
				// logged, and the title is still set.
				if (convertView != null) {
					SimpleDraweeView imageView = convertView.findViewById(net.i_Favorites.TVnews.R.id.card_header_ico);
					if (imageView != null) {
						try {
							if (TextUtils.isEmpty(avatarUrl)) {
								if (appContext.uiHelper.isDarkTheme()) {
									imageView
											.setController(Fresco.newDraweeControllerBuilder()
													.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(net.i_Favorites.TVnews.R.drawable.default_avatar_dark)
															.build())
													.setRetainImageOnFailure(false)
													.setOldController(imageView.getController())
													.build());
								} else {
									imageView
											.setController(Fresco.newDraweeControllerBuilder()
													.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(net.i_Favorites.TVnews.R.drawable.default_avatar_light)
															.build())
													.setRetainImageOnFailure(false)
													.setOldController(imageView.getController())
													.build());
								}
							} else {
								imageView
										.setController(Fresco.newDraweeControllerBuilder()
												.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
														.build())
												.setRetainImageOnFailure(false)
												.setOldController(imageView.getController())
												.build());
							}
						} catch (Exception ex) {
							Logger.error(ex);
						}
					}

					TextView mTitleTextView = convertView.findViewById(net.i_Favorites.TVnews.R.id.card_header_title);
					if (mTitleTextView != null) {
						// mTitle holds what initCardHeader passed to setTitle; its colour follows
						// the theme so it matches the chosen card layout.
						mTitleTextView.setText(mTitle);

						if (appContext.uiHelper.isDarkTheme()) {
							mTitleTextView.setTextColor(appContext
									.getResources().getColor(
											net.i_Favorites.TVnews.R.color.theme_dark_title));
						} else {
							mTitleTextView.setTextColor(appContext
									.getResources().getColor(
											net.i_Favorites.TVnews.R.color.theme_light_title));
						}
					}
				}
			}
		}
	}

	/**
	 * Forum card: its rows come only from the account's people and statistics flags, so with both
	 * off the list has no rows.
	 */
	public class ForumCardList extends CardWithList {

		public List<CardWithList.ListObject> items;

		public ForumCardList(Context context) {
			super(context);
		}

		@Override
		public List<CardWithList.ListObject> initChildren() {

			// The order is PEOPLE then STATISTICS. Example: people on and statistics off gives a
			// single PEOPLE row.
			items = new ArrayList<CardWithList.ListObject>();

			if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
				ForumItem item = new ForumItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.people);
				item.key = "PEOPLE";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.account_outline;
				items.add(item);
			}

			if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
				ForumItem item = new ForumItem(this);
				item.label = getString(net.i_Favorites.TVnews.R.string.statistics);
				item.key = "STATISTICS";
				item.iconResId = net.i_Favorites.TVnews.R.drawable.label_variant_outline;
				items.add(item);
			}

			return items;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.uiHelper.isDarkTheme()) {
				return net.i_Favorites.TVnews.R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return net.i_Favorites.TVnews.R.layout.forum_account_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {

			ForumHeaderCard header = new ForumHeaderCard(getContext());
			header.setTitle(getString(net.i_Favorites.TVnews.R.string.forum));

			return header;
		}

		/**
		 * Same binding as the account card, with the icon tinted to row_value's current text
		 * colour so it follows the dark or light item layout.
		 */
		@Override
		public View setupChildView(int position, CardWithList.ListObject object,
										View convertView, ViewGroup parent) {

			TextView labelView = convertView.findViewById(net.i_Favorites.TVnews.R.id.row_label);
			TextView valueView = convertView.findViewById(net.i_Favorites.TVnews.R.id.row_value);
			ImageView iconView = convertView.findViewById(R.id.icon);

			ForumItem item = (ForumItem) object;

			labelView.setText(item.label);
			valueView.setText(item.value);

			iconView.setImageResource(item.iconResId);
			iconView.setColorFilter(valueView.getCurrentTextColor());

			return convertView;
		}

		@Override
		public void initCard() {
		}

		/**
		 * Same shape as AccountItem; its listener handles only STATISTICS and PEOPLE, and any
		 * other key does nothing.
		 */
		public class ForumItem extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public int iconResId;
			public String key;

			public ForumItem(Card card) {
				super(card);
				initClickListener();
			}

			public final void initClickListener() {

				setOnItemClickListener(new CardWithList.OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view, int position,
								  CardWithList.ListObject row) {
						ForumItem item = (ForumItem) row;

						if (item.key.equals("STATISTICS")) {
							Intent intent = new Intent(appContext,
									ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);

						} else if (item.key.equals("PEOPLE")) {
							Intent intent = new Intent(appContext,
									ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}

		public class ForumHeaderCard extends CardHeader {

			public String avatarUrl;

			public ForumHeaderCard(Context context) {
				super(context, net.i_Favorites.TVnews.R.layout.forum_account_cardwithlist_header_main);
			}

			/**
			 * initCardHeader sets only the title, so avatarUrl stays null and the icon view is
			 * hidden; a non-empty URL would be loaded the same way as the account avatar.
			 */
			@Override
			public void setupInnerViewElements(ViewGroup view, View convertView) {

				if (convertView != null) {
					SimpleDraweeView imageView = convertView.findViewById(net.i_Favorites.TVnews.R.id.card_header_ico);
					if (imageView != null) {
						if (TextUtils.isEmpty(avatarUrl)) {
							imageView.setVisibility(View.GONE);
						} else {
							try {
								imageView
										.setController(Fresco.newDraweeControllerBuilder()
												.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
														.build())
												.setRetainImageOnFailure(false)
												.setOldController(imageView.getController())
												.build());
							} catch (Exception ex) {
								Logger.error(ex);
							}
						}
					}

					TextView mTitleTextView = convertView.findViewById(net.i_Favorites.TVnews.R.id.card_header_title);
					if (mTitleTextView != null) {
						mTitleTextView.setText(mTitle);

						if (appContext.uiHelper.isDarkTheme()) {
							mTitleTextView.setTextColor(appContext
									.getResources().getColor(
											net.i_Favorites.TVnews.R.color.theme_dark_title));
						} else {
							mTitleTextView.setTextColor(appContext
									.getResources().getColor(
											net.i_Favorites.TVnews.R.color.theme_light_title));
						}
					}
				}
			}
		}
	}

	/**
	 * Ends the forum session for this module in the background after the sign-out dialog has
	 * already cleared the local user and credentials.
	 */
	public class LogoutTask extends BackgroundTask<Void, Void, Void> {

		public boolean success;

		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... arg0) {
			// The sign-out result is kept in success, and resetSession follows whatever value
			// signOut returns.
			success = appContext.forumManager
					.signOut(moduleId);
			appContext.forumManager
					.resetSession();
			return null;
		}

		/**
		 * No UI work is done after sign-out beyond the isAdded guard.
		 */
		@Override
		public void onPostExecute(Void result) {
			try {
				if (!isAdded()) {
					return;
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Starts a fast fade on the progress bar and lets HideProgressListener set it to GONE when the
	 * fade ends; without that listener the bar would return to full opacity after the animation.
	 * Does nothing when the fragment has no view.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = getView().findViewById(
						net.i_Favorites.TVnews.R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), net.i_Favorites.TVnews.R.anim.fade_out_fast);
				anim.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(anim);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Configures the search view created by the menu and must run after searchView is assigned.
	 * Searchable settings are looked up for the host activity's component, while submits and
	 * closes come back to this fragment.
	 */
	public final void setupSearchView() {
		try {

			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(net.i_Favorites.TVnews.R.string.search));
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			// getSystemService can return null, in which case the view gets no searchable info but
			// keeps the listeners.
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Makes the progress bar visible before a load; if getView() is null, the resulting exception
	 * is logged instead of thrown.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progress = getView().findViewById(
					net.i_Favorites.TVnews.R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Holds the bar so the end of the fade can hide it.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Static accessors let the inner card and task classes reach the outer fragment. getAccount
	 * returns the field's current value, so rows built later see any reloaded or modified account.
	 */
	public static Account getAccount(ForumAccountFragment _this) {
		return _this.account;
	}

	public static CardViewNative getAccountCard(ForumAccountFragment _this) {
		return _this.accountCard;
	}

	public static CardViewNative getForumCard(ForumAccountFragment _this) {
		return _this.forumCard;
	}

	/**
	 * Both delegate to the instance methods; LoadAccountTask calls showProgress before loading and
	 * hideProgress after the cards are set.
	 */
	public static void hideProgress(ForumAccountFragment _this) {
		_this.fadeOutProgress();
	}

	public static void showProgress(ForumAccountFragment _this) {
		_this.showProgressBar();
	}

}
