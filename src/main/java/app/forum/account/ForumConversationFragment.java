/*
 * Shows a paged list of forum conversations for one account, loading pages in the background and
 * appending them as the user scrolls. LoadConversationsTask asks forumManager for page pageIndex +
 * 1 of pageSize items; its onPostExecute builds or extends ConversationAdapter, advances pageIndex
 * and sets hasMore, which the scroll listener and the loading footer depend on. Refresh, and a
 * result from the new-conversation screen, clear the adapter and reset pageIndex to -1 so the next
 * load asks for page 0. Tapping a row stores that conversation in shared app state and reports it
 * to the host activity through OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.api.result.ApiResult;
import app.feed.util.BackgroundTask;
import app.feed.util.MenuUtils;
import app.data.forum.Conversation;
import app.data.forum.ConversationBox;
import app.core.data.model.Account;
import app.feed.common.ColorUtils;
import app.util.DateHelper;
import app.feed.common.DisplayUtils;
import app.feed.common.Logger;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import net.i_Favorites.TVnews.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {

    public ApplicationContext appContext;

    public ListView listView;
    public TextView emptyView;
    public OnConversationSelectedListener listener;
    public View footerView;
    /**
     * Used both as the number of items asked for per request and as the threshold for a full page
     * in onPostExecute.
     */
    public int pageSize = 20;

    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated; it picks the account for
     * loading, sign-in and selection callbacks.
     */
    public long moduleId;
    public Account moduleInfo;
    public ConversationAdapter adapter;
    public LoadConversationsTask loadTask;

    /**
     * Index of the last page loaded successfully; -1 means none yet, so the first request is for
     * page 0. It only advances in onPostExecute on success, so a failed page is asked for again.
     */
    public int pageIndex = -1;
    /**
     * Cleared once a page returns fewer than pageSize items, set again by a full page, as page 0
     * after a refresh or a new conversation.
     */
    public boolean hasMore = true;
    public boolean loading = false;

    /**
     * Resolves the theme's actionBarSize attribute to pixels; if the attribute does not resolve,
     * -1 is returned. The spacer header uses it so the first row starts below an overlaying action
     * bar.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] abSzAttr = new int[] {
                R.attr.actionBarSize
        };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Used by fadeOutProgressBar: once the fade ends the bar is set GONE, since an animation that
     * does not fill after leaves the view visible again when it finishes.
     */
    public class HideProgressListener
            implements Animation.AnimationListener {

        public ProgressBar progressBar;
        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Set the View to be GONE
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
     * Skipped when the view is gone; any failure, such as a missing progress view, is logged
     * instead of thrown.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));

                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        try {

            final AppCompatActivity activity = ((AppCompatActivity) getActivity());
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Get Args
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            moduleInfo = appContext.forumManager.getAccount(moduleId);

            emptyView  = v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.uiHelper.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView  = v.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            View spacerHeader;
            spacerHeader = new View(getActivity());
            // Height is the action bar height plus 2 dp; for example a 56 px bar at a 2 dp-to-4 px
            // density gives a 60 px spacer.
            spacerHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2)));
            spacerHeader.setMinimumHeight(getActionBarHeight());
            // Clickable so a tap on the spacer is consumed by it and does not fire the item click
            // listener below.
            spacerHeader.setClickable(true);
            listView.addHeaderView(spacerHeader);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {
                    selectConversationAt(position);
                }

            });
            // Loads the next page when the last row, counted with the header and footer, is on
            // screen.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        // Example: firstVisibleItem 3 and visibleItemCount 8 with totalItemCount
                        // 11 means the footer is showing, so a load is due.
                        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                        // A new load starts only after the previous task has finished, so two
                        // requests never compute nextPage from the same pageIndex; with no task
                        // yet the initial load below covers it.
                        if (loadMore && !loading && (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // The footer is added before any setAdapter call in this method, which older ListView
            // versions require for header and footer views.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                // Clickable like the spacer header, so a tap on the footer is no item click.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // A non-null loadTask means fields survived from an earlier view of this fragment; a
            // finished task's adapter is reattached instead of reloading. An unfinished task is
            // left alone, and its onPostExecute fills the new list.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start loading page 0.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the request made for the new-conversation screen in
        // onOptionsItemSelected; result code 1 triggers a reload from page 0 so the new
        // conversation appears.
        if (requestCode == 8) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnConversationSelectedListener; otherwise attaching
            // fails with a ClassCastException carrying the activity's name.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId,  String conversationId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem pencilMenu = menu.findItem(R.id.menu_new_conversation);
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);

            // When white contrasts with the bar color, the icons are tinted white; otherwise they
            // are tinted grey.
            if (ColorUtils.getContrastColor(appContext.uiHelper.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuUtils.tintIcon(appContext, refreshMenu, R.color.white);
                pencilMenu.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintIcon(appContext, pencilMenu, R.color.white);

            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuUtils.tintIcon(appContext, refreshMenu, R.color.grey600);
                pencilMenu.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintIcon(appContext, pencilMenu, R.color.grey600);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // Ignored while a load is running, so a refresh never overlaps a page load and
                // both change pageIndex.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            }
            case R.id.menu_new_conversation: {
                // Users who are not signed in go to the sign-in screen, started without a result;
                // signed-in users open the compose screen with request code 8, handled in
                // onActivityResult.
                if (!moduleInfo.isSignedIn()) {
                    final Intent forumSignInIntent = new Intent(appContext, ForumSignInActivity.class);
                    forumSignInIntent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivity(forumSignInIntent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Position counts the spacer header, so position 1 is adapter item 0; the footer is clickable
     * and does not reach this path.
     */
    public final void selectConversationAt(int position) {
        // subtract 1 to make up for header view
        Conversation item = adapter.getItem(position -1);
        // The selected conversation is kept in shared app state as well as reported, so the
        // receiving screen can read the full object and not just its id.
        appContext.state.selectedConversation = item;
        listener.onConversationSelected(moduleId, item.id);
    }

    /**
     * Makes the progress bar visible again after a fade set it GONE; errors such as a missing view
     * are logged.
     */
    public final void showProgressBar() {
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Caches a card's child views in its tag so recycled rows skip findViewById.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView timeView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
    }

    /**
     * Binds conversation cards; ArrayAdapter keeps the given list as its backing store, so items
     * added through addAll are the same ones getView reads via items.get.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {

        public List<Conversation> items;
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        /**
         * cardLayoutId is the row layout inflated in getView; the caller picks the dark or light
         * card by theme.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> items, int cardLayoutId) {
            super(context, textViewResourceId, items);
            appContext = ((ApplicationContext) context.getApplicationContext());
            this.items = items;
            this.layoutResId = cardLayoutId;
            inflater = (LayoutInflater) appContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            try {
                ConversationViewHolder holder = null;

                // A new row is inflated and its holder cached; a recycled row reuses the holder
                // stored in its tag.
                if (view == null) {
                    view = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = view.findViewById(R.id.conversationauthor);
                    holder.timeView = view.findViewById(R.id.conversationtime);
                    holder.titleView = view.findViewById(R.id.conversationtitle);
                    holder.contentView = view.findViewById(R.id.shortcontent);
                    holder.avatarView = view.findViewById(R.id.usericon);
                    view.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) view.getTag();
                }

                Conversation conversationItem = items.get(pos);

                String avatarUrl = null;
                String user = null;
                // The users map is keyed by author; that entry may carry "icon_url" and
                // "username", each optional.
                if (conversationItem.users != null) {
                    if (conversationItem.users.containsKey(conversationItem.author)) {
                        HashMap metaData = (HashMap<String, String>) conversationItem.users.get(conversationItem.author);
                        if (metaData.containsKey("icon_url")) {
                            avatarUrl = (String) metaData.get("icon_url");
                        }
                        if (metaData.containsKey("username")) {
                            // The username is stored as bytes and decoded with the platform
                            // default charset.
                            user = new String((byte[]) metaData.get("username"));
                        }
                    }
                }

                // With no avatar URL a theme-matched default avatar is shown; with one, Fresco
                // loads it, reusing the old controller and keeping the last image if loading
                // fails.
                if (avatarUrl != null && avatarUrl.length() > 0) {
                    Uri uri = Uri.parse(avatarUrl);
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setRetainImageOnFailure(true)
                            .setOldController(holder.avatarView.getController()).build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.uiHelper.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }
                // Falls back to the raw author value when no username was found.
                if (user == null) {
                    user = conversationItem.author;
                }

                holder.authorView.setText(user);

                if (conversationItem.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    Date now = new Date();
                    // Today's conversations show only a time; older ones show a date, both in the
                    // device time zone.
                    if (DateHelper.isSameDay(conversationItem.date, now)) {
                        holder.timeView.setText(DateHelper.formatTime(appContext, conversationItem.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateHelper.formatDate(appContext, conversationItem.date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date still leaves the view visible but blank, which also clears
                    // text left over from a recycled row.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.uiHelper.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Set Title
                if (conversationItem.title != null && conversationItem.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversationItem.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }

            return view;
        }
    }

    /**
     * One request per task: each instance fetches the page after pageIndex, and onPostExecute
     * merges it into the list on the UI thread.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ApiResult<ConversationBox>> {

        @Override
        public void onPreExecute() {
            // Hides the empty view while loading so it does not show alongside the progress bar.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public ApiResult<ConversationBox> doInBackground(Void... params) {
            try {
                // nextPage is computed here, while pageIndex only changes in onPostExecute; for
                // example pageIndex 0 asks for page 1.
                int nextPage = pageIndex + 1;
                return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception e) {
                // A thrown error becomes a null result, which onPostExecute treats as a failure.
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(ApiResult<ConversationBox> result) {
            // The fragment may have been detached while the request ran; its views would then be
            // unusable.
            if (!isAdded()) {
                return;
            }
            // A null result, an unsuccessful result, or missing data all count as failure. With
            // no rows loaded the list is hidden and the empty view is shown; loaded rows stay, so
            // scrolling to the footer tries the page again. A toast gives the server message or
            // the standard error.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || (!(result.data.conversations.size() >= 0))) {
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String error = null;
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                } else {
                    error = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            } else {
                // Example: after a refresh pageIndex is -1, the task asked for page 0, and this
                // makes it 0, which also triggers the scroll to top below.
                pageIndex++;

                // The first successful page creates the adapter around that page's list; later
                // pages are appended to it.
                if (adapter == null) {

                    if (appContext.uiHelper.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // Reattaches the adapter when the list view was rebuilt while the adapter
                    // survived.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Example: with pageSize 20, a page of 20 keeps hasMore true and the footer; a
                // page of 7 sets it false and removes the footer, which also stops scroll loading.
                hasMore = result.data.conversations.size() >= pageSize;

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                } else if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                if (pageIndex == 0) {
                    // Scroll to top
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                fadeOutProgressBar();
            }
            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

}
