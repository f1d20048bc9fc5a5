/*
 * Shows a paged list of feed articles whose source is chosen by the DisplayType argument: a
 * module, a feed group, a stored query, a search, all items, downloads, or a link parsed live for
 * preview. InitialLoadTask loads the first page, LoadMoreTask appends 50-row pages as the scroll
 * listener asks, and ApplyChangesTask re-reads the loaded rows when the fragment resumes after a
 * pause. The list keeps a null header at index 0 and null placeholder rows that insertPlaceholders
 * spaces out. setupLayout picks the row layout and grid span from the module's layout name and the
 * screen width.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.common.ColorUtils;
import app.feed.common.DisplayUtils;
import app.feed.common.Logger;
import app.feed.core.FeedConstants;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.dialog.OnPanelClosedListener;
import app.feed.helper.ActivityHelper;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupData;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.feed.receiver.DownloadListener;
import app.feed.receiver.DownloadReceiver;
import app.feed.util.BackgroundTask;
import app.feed.util.MenuUtils;
import app.feed.util.StringUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.i_Favorites.TVnews.R;

/**
 * Registers itself as the listener for search, suggestions, the layout picker, downloads,
 * pull-to-refresh, list scrolling and panel closing. onCreate casts the host activity to
 * MainActivity and onAttach casts it to OnFeedOpenListener, so any other host fails on attach or
 * create.
 */
public class FeedArticleListFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SearchView.OnSuggestionListener, LayoutPickerDialogFragment.OnLayoutSelectedListener, DownloadListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, OnPanelClosedListener {

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Implemented by the host activity and called by openFeedItems when a row is tapped. It
     * receives the adapter's whole list, null header and placeholder entries included, the tapped
     * adapter position, and the current pageIndex and endReached, so the receiver can continue
     * paging from the same point.
     */
    public interface OnFeedOpenListener {
        void onFeedItemOpen(List<FeedItem> feedItems, com.appyet.data.Module feedModule, FeedConstants.DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int selectedItem, Long selectedModuleId);
    }

    /**
     * Reloads the list from its first row. It rebuilds the module and feed lookup tables, reads
     * enough rows from the source chosen by displayType to cover what is already shown, adds
     * placeholder and header entries, then hands the list to the adapter. loadModules lets only
     * one run at a time.
     */
    public class InitialLoadTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Filled in doInBackground and read in onPostExecute; when loading succeeds it begins with
         * a null header entry.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Hidden while loading; onPostExecute decides again whether the list is empty.
            emptyView.setVisibility(View.GONE);
            beginRefresh();

            // Paging restarts here: LoadMoreTask computes its offsets from pageIndex and pageSize,
            // so both are reset before the reload.
            pageIndex = 0;
            endReached = false;

            // The scroll listener is reset together with pageIndex so both start again from the
            // first page.
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // The reload covers at least everything the adapter holds, so rows already paged in
            // stay on screen: with 130 adapter entries pageSize becomes 130, with 40 it stays 50.
            // The adapter count includes the null header and placeholder entries, so the figure is
            // a little above the number of real rows.
            if (feedAdapter != null && feedAdapter.getItemCount() > 50L) {
                pageSize = feedAdapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Load module
                List<com.appyet.data.Module> modules = appContext.dataStore.getModules();
                // The table is created once and refilled in place. A null module list empties it,
                // but a non-null list only adds or replaces entries, so ids missing from the new
                // list keep their old module.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }
                // module is null when no id was given or the id is not in the table; the FeedGroup
                // and FeedQuery cases below read it.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Load feed
                List<Feed> feeds = appContext.dataStore.getFeeds();
                // The feed list and the tables built here are published on metadataHelper for
                // other code that shares appContext.
                appContext.metadataHelper.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // moduleFeeds is cleared and rebuilt on every load, so it maps each current feed
                // id to its metadata entry.
                if (appContext.metadataHelper.moduleFeeds == null) {
                    appContext.metadataHelper.moduleFeeds = new Hashtable<>();
                } else {
                    appContext.metadataHelper.moduleFeeds.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Finds the metadata entry whose Guid equals the feed's guid; break keeps
                        // the first match. A feed with no match gets no entry, and later lookups
                        // then apply no feed-level delete restriction to it.
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadataSettings.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.metadataHelper.moduleFeeds.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                // The same table object is shared, so the Preview case below can register its feed
                // through metadataHelper.feedsById and it lands in feedsById too.
                appContext.metadataHelper.feedsById = feedsById;

                // Each case reads (pageIndex + 1) * pageSize rows from offset 0. pageIndex was
                // reset to 0 in onPreExecute, so this is just pageSize, for example 50, or 130
                // when the adapter already held 130 entries.
                switch (displayType) {
                    case Media:
                    case Module:
                        items = appContext.dataStore.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup: {
                        // The module's JSON data is decoded with Gson into a FeedGroupData; a null
                        // decode or an empty feedIds list leaves items null, so only the header
                        // row is shown.
                        FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroup != null) {
                            if (feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                items = appContext.dataStore.getFeedItemsByGroup(feedGroup, (pageIndex + 1) * pageSize, 0L);
                            }
                        }
                        break;
                    }
                    case All:
                        items = appContext.dataStore.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.dataStore.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = appContext.metadataHelper.getFeedItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        // Lists only rows that have an enclosure, are not deleted, and whose ids
                        // appear among the tracked downloads collected by loadDownloadIds.
                        items = appContext.dataStore.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    // Nothing is read from the store here: the link is fetched and parsed as RSS,
                    // then Atom, then RDF. A later parser runs only when the earlier result was
                    // null or Failed, and the parser that succeeds stamps its feed type on the
                    // parsed feed.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            ParseResult fResult = new RssParser(appContext).parse(feed);
                            if (fResult != null && fResult.getStatus() == ParseResult.Status.Success) {
                                fResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (fResult == null || fResult.getStatus() == ParseResult.Status.Failed) {
                                fResult = new AtomParser(appContext).parse(feed);
                                if (fResult != null && fResult.getStatus() == ParseResult.Status.Success) {
                                    fResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (fResult == null || fResult.getStatus() == ParseResult.Status.Failed) {
                                fResult = new RdfParser(appContext).parse(feed);
                                if (fResult != null && fResult.getStatus() == ParseResult.Status.Success) {
                                    fResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            // Failure, no items or NoChange leave items null, so the list gets
                            // only its header and shows the empty view.
                            if (fResult == null || fResult.getStatus() == ParseResult.Status.Failed || fResult.getFeed() == null || fResult.getFeed().getFeedItems() == null) {
                                break;
                            } else if (fResult.getStatus() == ParseResult.Status.NoChange) {
                                break;
                            } else {
                                items = fResult.getFeed().getFeedItems();
                                // A new empty module is assigned so setupLayout and the menus have
                                // one; setupLayout replaces its empty layout name with the default
                                // layout setting.
                                module = new com.appyet.data.Module();
                                // The parsed items get a feed with id -1 that carries the preview
                                // link, title and first image, and it is registered in the shared
                                // feed table so lookups by feed id resolve.
                                Feed feedTmp = new Feed();
                                feedTmp.setFeedId(-1L);
                                feedTmp.setLink(previewLink);
                                feedTmp.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    feedTmp.setImageLink(previewImages.get(0));
                                }
                                appContext.metadataHelper.feedsById.put(feedTmp.getFeedId(), feedTmp);
                                long i = 0;
                                // Parsed items have no store ids, so they are numbered 0, 1, 2 in
                                // list order and bound to the preview feed before syncManager
                                // prepares each one.
                                for (FeedItem item : items) {
                                    item.setFeed(feedTmp);
                                    item.setFeedItemId(i++);
                                    appContext.syncManager.prepareFeedItem(feedTmp, item);
                                }
                                appContext.syncManager.prepareFeedItems(items, false);
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every failed or empty source ends here with an empty list, so the header
                // insertion below still works and onPostExecute shows the empty view.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                // Counts real rows only; the placeholders and the header are added after this.
                loadedItemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Resets the flag on every loaded item before the list reaches the
                        // adapter.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                // While a sync runs no placeholder rows are added. insertPlaceholders runs before
                // the header goes in, so its indexes end up shifted by one in the adapter.
                if (!appContext.syncing) {
                    insertPlaceholders(items, false, false);
                }
                // This null header at index 0 is why an adapter count of 1 is treated as an empty
                // list in onPostExecute and elsewhere.
                items.add(0, null);
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The fragment may have been detached while loading; views and resources must not
                // be touched then.
                if (!isAdded()) {
                    return;
                }
                scheduleStopRefreshing();
                // Inside a TabsFragment the toolbar title is left alone.
                if (!(getParentFragment() instanceof TabsFragment)) {
                    updateTitle();
                }

                // An attached adapter just takes the new list; otherwise setupLayout with
                // forceReset true builds a new adapter over this list for the module's layout.
                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    feedAdapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // Only the header entry means no rows, so the empty text replaces the list.
                // Otherwise the adapter is attached if setupLayout left it detached.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            // Clearing the field lets the next loadModules call start a new task.
            loadTask = null;
        }
    }

    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Set from the ModuleId argument. Bundle.getLong returns 0 when the key is absent, so a
     * DisplayType argument without ModuleId gives 0 here rather than null.
     */
    public Long moduleId = null;
    /**
     * Search text from the SearchTerm argument; updateTitle also puts it first as the toolbar
     * title.
     */
    public String searchTerm;
    /**
     * Link, title and image list are read from the arguments only for the Preview display type;
     * InitialLoadTask parses the link live.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Rows fetched by the last initial load; LoadMoreTask starts its offsets right after them.
     */
    public long pageSize;

    public ApplicationContext appContext;
    public com.appyet.data.Module module;
    /**
     * Module and feed tables keyed by id, refilled by InitialLoadTask and passed to each new
     * adapter.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    public Hashtable<Long, Feed> feedsById;
    public OnFeedOpenListener listener;
    /**
     * Used only by onRefresh to turn the pull-to-refresh spinner off after one second.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Current InitialLoadTask, kept so loadModules can tell whether one is still pending or
     * running; cleared at the end of onPostExecute.
     */
    public InitialLoadTask loadTask;
    /**
     * Current ApplyChangesTask, kept and cleared the same way for loadFeeds.
     */
    public ApplyChangesTask reloadTask;
    public TextView emptyView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public FeedConstants.DisplayType displayType;

    public MenuItem searchMenuItem = null;
    public AppBarLayout appBarLayout;

    /**
     * Number of load-more pages fetched since the last initial load; LoadMoreTask raises it before
     * each query.
     */
    public int pageIndex = 0;
    /**
     * True once a load-more page came back empty or short; LoadMoreTask then skips its query.
     * onCreate and each initial load set it to false.
     */
    public boolean endReached = true;
    /**
     * Id of the article to bring back into view after a layout change; set in
     * onConfigurationChanged and cleared by scrollToSavedItem after one use.
     */
    public Long pendingScrollItemId;

    public SearchView searchView;

    // Arguments
    public boolean hideTabStrip = true;

    // State
    public boolean wasPaused = false;

    /**
     * Holds the first delayed post of refreshRunnable from onResume; onPause removes everything
     * posted on it.
     */
    public Handler handler = new Handler();
    /**
     * One step of the download and playback progress loop; updateVisibleItems posts it again on
     * the view every second.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * The host activity, cast in onCreate; used for toolbar, bottom bar, overlay, download
     * indicator and unread count updates.
     */
    public MainActivity mainActivity;
    /**
     * Looked up in onResume; updateTitle only sets a title once this has been found.
     */
    public TextView appBarSearchView;

    /**
     * Called from scheduleStopRefreshing after its delay.
     */
    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Positions from click and menu callbacks map one to one onto adapter positions, header and
     * placeholders included.
     */
    public final int getAdapterPosition(int position) {
        return position;
    }

    /**
     * The list holds null header and placeholder entries, so callers null-check the result before
     * using it.
     */
    public final FeedItem getFeedItemAt(int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * The title comes from the search term first, then the preview title, then the module's name
     * as resolved by StringUtils; with none of these the toolbar title is not changed.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleName = StringUtils.resolveText(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleName);
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null) {
                Logger.error(ex);
            }
        }
    }

    /**
     * GotoChannelTask looks up the row's module and opens it.
     */
    public final void gotoChannel(int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * The picker gets this fragment as its callback and reports the chosen layout to
     * onLayoutSelected.
     */
    public final void showLayoutPicker() {
        LayoutPickerDialogFragment layoutPickerFragment = LayoutPickerDialogFragment.newInstance();
        layoutPickerFragment.moduleId = moduleId;
        layoutPickerFragment.module = module;
        layoutPickerFragment.callback = FeedArticleListFragment.this;
        layoutPickerFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutPickerFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Opens a bottom sheet of actions for one row. No sheet opens when there is no module, in
     * Preview mode, or for a header or placeholder row. The sheet shows the context menu resource
     * minus every id collected in invisibleItems.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }
        if (displayType == FeedConstants.DisplayType.Preview) {
            return;
        }
        FeedItem feedItem = getFeedItemAt(getAdapterPosition(position));
        if (feedItem == null) {
            return;
        }
        // Null when the row's feed has no metadata entry; then the check below does not hide the
        // delete action.
        MetadataModuleFeed metadataModuleFeed = appContext.metadataHelper.moduleFeeds.get(feedItem.getFeed().getFeedId());
        int theme;
        if (appContext.uiHelper.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }
        MenuBottomSheetDialog fBottomSheetDialog = new MenuBottomSheetDialog(getActivity(), theme);
        MenuSheetView menuSheetView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (fBottomSheetDialog.isShowing()) {
                    fBottomSheetDialog.dismiss();
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                }
                if (menuItem.getItemId() == R.id.menu_delete) {
                    // The download actions act on this row's feed item and redraw only that row.
                    appContext.playbackController.deleteDownload(feedItem);
                    feedAdapter.refreshItem(feedItem);
                    return true;
                }
                if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.playbackController.resumeDownload(feedItem);
                    feedAdapter.refreshItem(feedItem);
                    return true;
                }
                if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.playbackController.pauseDownload(feedItem);
                    feedAdapter.refreshItem(feedItem);
                    return true;
                }
                // Ids not handled above are still reported as consumed.
                return true;
            }
        }, appContext.uiHelper.isDarkTheme());

        List<Integer> invisibleItems = new ArrayList<Integer>();
        if (metadataModuleFeed != null) {
            // Delete is hidden when either the feed's metadata or the app-wide setting forbids
            // deleting.
            if (!metadataModuleFeed.IsAllowDelete || !appContext.metadataSettings.MetadataSetting.IsAllowDelete) {
                invisibleItems.add(R.id.feeditem_context_menu_delete);
            }
        }
        // Going to the channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            invisibleItems.add(R.id.feeditem_context_menu_goto_channel);
        }
        Download download;
        // For items with an enclosure the download actions follow the tracked state. With no
        // download only the download action remains; while downloading, pause and delete remain;
        // failed, stopped or queued leaves resume and delete; completed leaves only delete.
        if (feedItem.getEnclosureLink() != null) {
            // Without the download manager singleton no sheet opens for items with an enclosure.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                invisibleItems.add(R.id.menu_resume);
                invisibleItems.add(R.id.menu_pause);
                invisibleItems.add(R.id.menu_delete);
            } else {
                invisibleItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    invisibleItems.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED ||
                        download.state == Download.STATE_STOPPED ||
                        download.state == Download.STATE_QUEUED) {
                    invisibleItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    invisibleItems.add(R.id.menu_resume);
                    invisibleItems.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure get neither download actions nor the played toggle.
            invisibleItems.add(R.id.menu_resume);
            invisibleItems.add(R.id.menu_pause);
            invisibleItems.add(R.id.menu_delete);
            invisibleItems.add(R.id.menu_media_download);
            invisibleItems.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download stays visible only for an item that has an enclosure and no tracked
        // download; for every other item it is added to the hidden list.
        boolean showDownloadMenu = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                showDownloadMenu = false;
            }
        }
        if (showDownloadMenu) {
            invisibleItems.add(R.id.menu_download);
        }
        // When podcast downloads are switched off app-wide, every download action is hidden
        // whatever the state above.
        if (!appContext.metadataSettings.MetadataSetting.IsAllowPodcastDownload) {
            invisibleItems.add(R.id.menu_resume);
            invisibleItems.add(R.id.menu_pause);
            invisibleItems.add(R.id.menu_delete);
            invisibleItems.add(R.id.menu_media_download);
        }
        menuSheetView.inflateMenu(R.menu.feeditem_context_menu, invisibleItems);
        if (appContext.uiHelper.isDarkTheme()) {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        // Once shown, the sheet is forced fully open and told to skip the collapsed state, so
        // dragging it down hides it instead of leaving it half open.
        fBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        fBottomSheetDialog.setContentView(menuSheetView);
        fBottomSheetDialog.setCanceledOnTouchOutside(true);
        fBottomSheetDialog.setCancelable(true);
        fBottomSheetDialog.show();
    }

    /**
     * Stores the chosen sort index, then drops and detaches the adapter, so the InitialLoadTask
     * started by loadModules finds no adapter and builds a new one through setupLayout.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(entries, appContext.settings.getSortArticleBy(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.settings.setSortArticleBy(which);
                            FeedArticleListFragment.this.feedAdapter = null;
                            FeedArticleListFragment.this.recyclerView.setAdapter(null);
                            loadModules();
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Asks for confirmation before UnsubscribeTask disables this module and leaves the screen.
     */
    public final void showUnsubscribeDialog() {
        try {
            final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Counts a started task and turns the spinner on only if it is still wanted 500 ms later. A
     * task that finishes sooner calls scheduleStopRefreshing, which zeroes the counter, so for
     * example a toggle that completes in 100 ms never shows the spinner.
     */
    public final void beginRefresh() {
        pendingRefreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500L);
    }

    /**
     * Tasks started since the last scheduleStopRefreshing; only compared with zero.
     */
    public int pendingRefreshCount = 0;

    /**
     * Zeroes the counter instead of decrementing it, so the first task to finish stops the spinner
     * even while others still run; the stop itself waits 500 ms, matching the delay in
     * beginRefresh.
     */
    public final void scheduleStopRefreshing() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500L);
    }

    /**
     * Syncs only this module; onRefresh uses it for Feed modules.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * The three toggle helpers only start their task and log any exception thrown while starting
     * it.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Flips the star flag of one row and saves it. The row is looked up in onPreExecute, the store
     * is written in doInBackground, and onPostExecute redraws that row and refreshes the unread
     * counts.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();

            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A header or placeholder row gives a null item, and the task then changes
                // nothing.
                if (item == null) {
                    return null;
                }
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.dataStore.updateIsStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.dataStore.updateIsStar(item.getFeedItemId(), true);
                    // With the unread-on-star setting, starring also marks the item unread;
                    // unstarring leaves the read flag alone.
                    if (appContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.dataStore.updateIsRead(item, false);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            scheduleStopRefreshing();
            feedAdapter.refreshItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Flips the read flag of one row in the same three steps as ToggleStarTask.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();

            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The whole item goes to updateIsRead, not just its id.
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.dataStore.updateIsRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.dataStore.updateIsRead(item, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            if (!isAdded()) {
                return;
            }
            scheduleStopRefreshing();
            feedAdapter.refreshItem(item);
            mainActivity.refreshUnreadCount();

        }
    }

    /**
     * Cycles an item between played and not played using its enclosure position and duration,
     * keeping the read flag in step.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();

            try {
                item = getFeedItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A position equal to a positive duration means played: the position goes back to
                // 0 and the item becomes unread. For example duration 300 and position 300 give
                // position 0, unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.dataStore.updateIsRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.dataStore.updateEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else {
                    // With a known, non-zero duration the position jumps to the end and the item
                    // is marked read; for example duration 300 and position 120 give position 300,
                    // read.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.dataStore.updateIsRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        // No duration but some progress: the position resets to 0 and the item
                        // becomes unread.
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.dataStore.updateIsRead(item, false);
                        }
                    } else {
                        // No duration and no progress: position 1 marks it played and read, and
                        // the next toggle sees a positive position and resets it.
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.dataStore.updateIsRead(item, true);
                        }
                    }
                    // Saved once for the three branches of this else; the first branch above saved
                    // its own zero.
                    appContext.dataStore.updateEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            if (!isAdded()) {
                return;
            }
            scheduleStopRefreshing();
            feedAdapter.refreshItem(item);
            mainActivity.refreshUnreadCount();

        }
    }

    /**
     * Confirms, then runs DeleteBatchTask over the whole current list. readOnly true deletes only
     * read items; false deletes every unstarred item.
     */
    public void showDeleteAllDialog(final boolean readOnly) {
        try {
            final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // A null list makes DeleteBatchTask collect the rows itself from the current
                    // display source.
                    new DeleteBatchTask(null, true, readOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The in-memory flag is set before the task starts, so asking again for the same item does
     * nothing.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null) {
            return;
        }
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for the item's media URL. The feed item id
     * becomes the request id, which loadDownloadIds later turns back into a Long to build the
     * Download list.
     */
    public void downloadItem(int position) {
        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null) {
            return;
        }
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            // The snackbar is anchored on the activity's main coordinator layout and lasts 6000
            // ms.
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.uiHelper.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshDownloadIndicator();
        }
    }

    /**
     * isDelete true marks one item deleted, removes its row and offers undo; false restores it and
     * reloads the list.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean isDelete;

        public DeleteItemTask(FeedItem item, boolean isDelete) {
            this.item = item;
            this.isDelete = isDelete;
        }

        /**
         * Undo runs a new task for the same item with isDelete false.
         */
        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefresh();

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // An item whose feed metadata forbids deleting is left unchanged in the store.
                MetadataModuleFeed metadataModuleFeed = appContext.metadataHelper.moduleFeeds.get(item.getFeed().getFeedId());
                if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
                    return null;
                }
                appContext.dataStore.updateIsDeleted(item, this.isDelete);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            if (isDelete) {
                // One item per task, so the snackbar count is fixed at 1.
                int count = 1;
                feedAdapter.removeItem(item);

                List<FeedItem> items = feedAdapter.getItems();
                if (appContext.metadataHelper != null && items != null) {
                    items.remove(item);
                }
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), count + " " + getResources().getString(R.string.deleted), 6000);
                appContext.uiHelper.styleSnackbar(snackbar);
                // The snackbar's undo action restores the item through undoDelete.
                snackbar.setAction(R.string.undo, (View v) -> undoDelete(v));
                snackbar.show();
                mainActivity.refreshDownloadIndicator();
            } else {
                // After a restore the whole list is reloaded 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadModules();
                    }
                }, 500L);
            }
            scheduleStopRefreshing();
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Deletes or restores many items at once. Given a list it acts on that list; given null it
     * first collects and filters the rows of the current display source itself.
     */
    public class DeleteBatchTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> found;
        public int count = 0;
        public final boolean isDelete;
        public List<FeedItem> items;
        public boolean readOnly;
        public boolean hasItems;

        /**
         * hasItems records whether a list was passed. An undo passes the list collected by the
         * first run, so it restores exactly those items without querying again.
         */
        public DeleteBatchTask(List<FeedItem> items, boolean isDelete, boolean readOnly) {
            this.isDelete = isDelete;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        /**
         * By the time undo is offered, items holds what doInBackground collected.
         */
        private void undoDelete(View view) {
            new DeleteBatchTask(items, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefresh();

            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasItems) {
                    // Uses the same sources as InitialLoadTask except Preview, but reads up to
                    // 50000 rows from offset 0, so rows not yet paged in are included.
                    switch (displayType) {
                        case Media:
                        case Module:
                            found = appContext.dataStore.getFeedItemsByModule(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null) {
                                if (feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                    found = appContext.dataStore.getFeedItemsByGroup(feedGroup, 50000L, 0L);
                                }
                            }
                            break;
                        }
                        case All:
                            found = appContext.dataStore.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            found = appContext.dataStore.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            found = appContext.metadataHelper.getFeedItems(module, 50000L, 0L);
                            break;
                        case Download:
                            found = appContext.dataStore.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }
                    for (FeedItem item : found) {
                        // Starred items are never collected. With readOnly only read items are;
                        // otherwise read and unread both are. For example an unread, unstarred
                        // item is deleted only when readOnly is false.
                        if (readOnly) {
                            if (!item.getIsRead() || item.getIsStar()) {
                                continue;
                            }
                        } else {
                            if (item.getIsStar()) {
                                continue;
                            }
                        }
                        // Feeds whose metadata forbids deleting are skipped, as in DeleteItemTask.
                        MetadataModuleFeed metadataModuleFeed = appContext.metadataHelper.moduleFeeds.get(item.getFeed().getFeedId());
                        if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
                            continue;
                        }
                        items.add(item);
                    }
                }
                if (items != null) {
                    // count is what the store reports and is shown in the snackbar.
                    count = appContext.dataStore.deleteFeedItems(items, this.isDelete);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Deleting and restoring both reload the list; only deleting shows the count with
                // an undo action.
                if (isDelete) {
                    loadModules();
                    scheduleStopRefreshing();
                    mainActivity.refreshUnreadCount();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), count + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.uiHelper.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> undoDelete(v));
                    snackbar.show();
                    mainActivity.refreshDownloadIndicator();
                } else {
                    loadModules();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Saves the query with the recent-suggestions provider registered under the package name plus
     * .suggestion.provider, then replaces the main content frame with a new Search instance of
     * this fragment that keeps the current ModuleId, and puts it on the back stack.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Save history
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        // Create search fragment
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        if (moduleId != null) {
            bundle.putLong("ModuleId", moduleId);
        }
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves typing, closing and suggestion selection to the SearchView's own
     * handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Reads the text column of suggestion row i from the suggestion adapter's cursor.
     */
    public final String getSuggestionText(int i) {
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
        return c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionClick(int i) {
        String selectedSuggestion = getSuggestionText(i);
        // Setting the query with submit true calls onQueryTextSubmit, so a picked suggestion runs
        // a search just like typed text.
        searchView.setQuery(selectedSuggestion, true);
        return true;
    }

    @Override
    public boolean onSuggestionCleared() {
        return false;
    }

    @Override
    public void onPanelClosed() {
        mainActivity.closePanel();
    }

    /**
     * Turns the spinner off one second later in any case, reloads from the store, then starts a
     * sync: only this module for a Feed module, otherwise all modules when no sync is running.
     * Preview lists reload but never sync.
     */
    @Override
    public void onRefresh() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        loadModules();
        if (displayType == FeedConstants.DisplayType.Preview) {
            return;
        }
        if (module != null && module.getType().equals("Feed")) {
            syncModule();
        } else {
            // A syncState() of 0 starts a full sync; any other value only shows the same toast.
            if (appContext.syncState() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Finds the views, reads the display type and options from the arguments, then either loads
     * the list or, when an adapter already exists, rebuilds the layout around it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Get view
            View view = getView();

            // The app bar, tab strip and tab frame belong to the activity, not to this fragment's
            // view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            // Find controls
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.uiHelper.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // All lists share appContext's recycled view pool.
            recyclerView.setRecycledViewPool(appContext.sharedRecycledPool);


            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh also works from the empty view, not only from the list.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // Get bundle
            Bundle bundle = getArguments();

            // Get DisplayType
            if (bundle != null && bundle.containsKey("DisplayType")) {
                // Maps the argument to a display type; Feed shows as a Module list. An
                // unrecognised value leaves displayType unchanged, and no DisplayType argument
                // means All.
                String DisplayType = bundle.getString("DisplayType");
                moduleId = bundle.getLong("ModuleId");

                if (DisplayType.equals("Module")) {
                    displayType = FeedConstants.DisplayType.Module;
                } else if (DisplayType.equals("Search")) {
                    displayType = FeedConstants.DisplayType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (DisplayType.equals("FeedQuery")) {
                    displayType = FeedConstants.DisplayType.FeedQuery;
                } else if (DisplayType.equals("Feed")) {
                    displayType = FeedConstants.DisplayType.Module;
                } else if (DisplayType.equals("FeedGroup")) {
                    displayType = FeedConstants.DisplayType.FeedGroup;
                } else if (DisplayType.equals("Preview")) {
                    displayType = FeedConstants.DisplayType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (DisplayType.equals("Download")) {
                    displayType = FeedConstants.DisplayType.Download;
                } else if (DisplayType.equals("Media")) {
                    displayType = FeedConstants.DisplayType.Media;
                }
            } else {
                displayType = FeedConstants.DisplayType.All;
            }

            // Update tab control
            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                // HideTabStrip defaults to true; false only leaves the tab strip as it was.
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Inside a TabsFragment the toolbar is left to the parent.
            if (!(getParentFragment() instanceof TabsFragment)) {
                mainActivity.updateToolbar();
            }

            // Restore
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                // Restores the pause flags saved in onSaveInstanceState.
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Get orientation
            orientation = getActivity().getResources().getConfiguration().orientation;

            // Load
            if (feedAdapter == null) {
                // Load modules
                loadModules();
            } else {
                // An existing adapter is kept: setupLayout with forceReset false only builds a
                // layout manager if none is set, and no reload runs.
                setupLayout(false, null, false, false);
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // A new view has nothing stale to refresh, so onResume will not run ApplyChangesTask
            // right away.
            wasPaused = false;

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host activity must implement OnFeedOpenListener
        try {
            // getActivity is cast rather than the Context argument; a host that does not implement
            // OnFeedOpenListener throws here.
            listener = (OnFeedOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Remembers the first fully visible article, and on an orientation change saves the list
     * state, drops the layout manager and re-spaces placeholders for the new width before
     * setupLayout builds a new manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ActivityHelper.refresh(getActivity());

            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                // Every layout manager this class installs is a GridLayoutManager, so the cast
                // holds.
                int first = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = feedAdapter.getItem(first);
                if (feedItem != null) {
                    pendingScrollItemId = feedItem.getFeedItemId();
                }
            }

            // Layout
            if (newConfig.orientation != orientation) {
                // Save orientation
                orientation = newConfig.orientation;

                // Layout will change. As consequence, we need to save the current list state and restore later.
                if (recyclerView != null && recyclerView.getLayoutManager() != null) { // Will crash if either one is null
                    // The saved state is applied by the next manager setupLayout builds.
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                // Reset layoutmanager and force recreate
                recyclerView.setLayoutManager(null);
                // With removeNulls true the old header and placeholders are stripped before new
                // ones are spaced for the new width; the header is then put back at index 0. While
                // syncing the list is left as it was.
                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.syncing) {
                    insertPlaceholders(feedAdapter.getItems(), true, false);
                    // add top element
                    feedAdapter.getItems().add(0, null);
                }
            }
            // Called with setAdapter false, so it only builds a new layout manager when the one
            // above was cleared; forceScroll brings the remembered article back into view then.
            setupLayout(false, null, true, false);
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    /**
     * Handles the classic context menu; only star, read, played and delete are handled here, and
     * everything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = getAdapterPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate needs the application context and the host activity to be these app classes.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        // Init some variables
        pageIndex = 0;
        endReached = false;
        pendingScrollItemId = null;

        // Set true for OnCreateOptionsMenu
        setHasOptionsMenu(true);

        // Settings
        appContext.settings.reload();

        // Tile width in pixels
        tileWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130,
                appContext.getResources().getDisplayMetrics());
        // minSpacingPx is 0, so the width tests in setupLayout and insertPlaceholders compare
        // against 660 and 980 dp.
        minSpacingPx = DisplayUtils.dpToPx(appContext, 0.0F);
        gridSpacingPx = DisplayUtils.dpToPx(appContext, 2.0F);
    }

    /**
     * Builds the classic context menu titled with the article title; delete is hidden only when
     * the feed's metadata forbids it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem feedItem = getFeedItemAt(getAdapterPosition(info.position));
            if (feedItem == null) {
                return;
            }
            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }
            MetadataModuleFeed metadataModuleFeed = appContext.metadataHelper.moduleFeeds.get(feedItem.getFeed().getFeedId());
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                menuItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                menuItem.setVisible(true);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            // Search view
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the search action in the toolbar; other modes leave its
            // visibility as the menu resource sets it.
            if (appContext.uiHelper.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            initSearchView();
            // The search icon is tinted white on a white action bar and grey600 otherwise.
            if (ColorUtils.parseColor(appContext.uiHelper.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintIcon(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Sets up the toolbar SearchView with the activity's searchable configuration when a
     * SearchManager is available, and makes this fragment its query, close and suggestion
     * listener.
     */
    public final void initSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's layout parameters are not applied.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaches the adapter from the list when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.freeMemory();
        super.onLowMemory();
    }

    /**
     * Each action either opens a dialog or changes a setting and reloads; the selection is still
     * passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_layout:
                showLayoutPicker();
                break;
            // Show read and hide read store the setting and reload the list.
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                loadModules();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                loadModules();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks first only when the confirm-mark-all-read setting is on; otherwise marks at once.
     */
    public void confirmMarkAllRead() {
        try {
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Marks the current list read in the store, then reloads it and refreshes the unread counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // These module lists mark everything in the module as read in the store, not just
                // the loaded rows.
                if (displayType == FeedConstants.DisplayType.Module || displayType == FeedConstants.DisplayType.Media || displayType == FeedConstants.DisplayType.FeedGroup) {
                    appContext.dataStore.markModuleRead(moduleId);
                } else if (displayType == FeedConstants.DisplayType.FeedQuery) {
                    // Looks for the metadata module whose Guid matches this module and whose Id
                    // matches a SQL entry's ModuleId, marks read with that entry's query and stops
                    // at the first match; with no match nothing is written.
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadataSettings.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadataSettings.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.dataStore.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Other lists (Search, All, Download) mark only the adapter's list, which also
                    // holds null header and placeholder entries.
                    List<FeedItem> items = feedAdapter.getItems();
                    appContext.dataStore.markFeedItemsRead(items);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);

            if (!FeedArticleListFragment.this.isAdded()) {
                return;
            }
            loadModules();
            scheduleStopRefreshing();
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Undoes what onResume started: adapter activity, the download receiver, the bottom sheet
     * callback and the refresh loop. It also saves the list position and sets wasPaused so
     * onResume reapplies store changes.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (feedAdapter != null) {
            feedAdapter.setActive(false);
        }

        // Unregister Download Receiver
        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Keep list state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) { // Will crash if either one is null
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        wasPaused = true;

        // Removes the pending first step of the refresh loop posted in onResume.
        handler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx behaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behaviorEx.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview lists hide the read, search, mark, delete, sort and unsubscribe actions. Other lists
     * show whichever of show-read and hide-read switches the current state, subject to the app
     * settings; unsubscribe is hidden in both cases, and the layout action needs a module id and
     * permission to switch layouts.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem menuSortby = menu.findItem(R.id.menu_sortby);
        MenuItem menuLayout = menu.findItem(R.id.menu_layout);

        if (displayType == FeedConstants.DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            menuSortby.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            if (!appContext.metadataSettings.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadataSettings.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            unsubscribeItem.setVisible(false);
            menuLayout.setVisible(this.moduleId != null);
            if (!appContext.metadataSettings.MetadataSetting.IsAllowSwitchLayout) {
                menuLayout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Makes this the activity's current fragment, reactivates the adapter, sets up the app bar
     * search field, restarts the download receiver and refresh loop, and reapplies store changes
     * if the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (feedAdapter != null) {
            feedAdapter.setActive(true);
        }

        // Reminds the user on every resume that read items are hidden.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isOverlayShown()) {
            mainActivity.showOverlay(null, false);
        }

        // App bar search field
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is used only outside a ContainerFragment parent and not for
        // previews; it shows in search mode 2, and a tap expands the toolbar search action.
        if (!(getParentFragment() instanceof ContainerFragment) && displayType != FeedConstants.DisplayType.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.uiHelper.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        } else if (appBarSearchView != null) {
            appBarSearchView.setVisibility(View.GONE);
        }

        // Register Download Receiver
        registerDownloadReceiver();

        appContext.viewTracker.setCurrentView(FeedConstants.ScreenType.FeedArticleView);

        // Reset layout and force recreate
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // The orientation changed while away: the list state is saved for the next layout
            // manager that setupLayout builds, and the stored orientation is updated.
            if (recyclerView != null && recyclerView.getLayoutManager() != null) { // Will crash if either one is null
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        updateTitle();

        // Coming back from a pause, ApplyChangesTask copies changed item state from the store into
        // the shown rows instead of reloading the list.
        if (wasPaused) {
            loadFeeds();
            wasPaused = false;
        }

        // Paired with the removal in onPause, so the callback is registered once per resume.
        BottomSheetBehaviorEx behaviorEx = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behaviorEx.addBottomSheetCallback(bottomSheetCallback);

        // Start refreshing download progress of visible items
        handler.postDelayed(refreshRunnable, 1000L);

        // setup progress bar
        int swipeRefreshStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int headerOffsetPx = getHeaderOffsetPx();
        // Moves the refresh spinner below the bars above the list: the header offset is added to
        // both the start and end margins.
        swipeRefresh.setProgressViewOffset(false, swipeRefreshStartMargin + headerOffsetPx, headerOffsetPx + swipeRefreshEndMargin);

        if (!appContext.syncing) {
            mainActivity.refreshDownloadIndicator();
        }
    }

    /**
     * Height of the bars above the list: 56 dp in portrait and 48 dp in landscape, each 46 dp more
     * (102 and 94) when the fragment sits inside a parent fragment.
     */
    public int getHeaderOffsetPx() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 94.0F);
            }
            return DisplayUtils.dpToPx(appContext, 48.0F);
        }
        if (getParentFragment() != null) {
            return DisplayUtils.dpToPx(appContext, 102.0F);
        }
        return DisplayUtils.dpToPx(appContext, 56.0F);
    }

    /**
     * Bundle keys for the two pause flags.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Saved and restored across state changes; this class only stores them.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    /**
     * Reloads the list whenever the bottom sheet is hidden or collapsed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadModules();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadModules();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    public ObservableRecyclerView recyclerView;

    /**
     * Saves the pause flags and the current list position under LIST_STATE_KEY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        // Save scroll position
        if (recyclerView != null && recyclerView.getLayoutManager() != null) { // Will crash if either one is null
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, savedListState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Keeps the saved list position until setupLayout next builds a layout manager and applies it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    public DownloadReceiver downloadReceiver;

    /**
     * -1 until onActivityCreated reads the real orientation; compared in onConfigurationChanged
     * and onResume.
     */
    public int orientation = -1;

    /**
     * Pixel sizes worked out in onCreate; minSpacingPx enters the column tests.
     */
    public int minSpacingPx;
    public int tileWidthPx;
    public int gridSpacingPx;

    public final void setupScrollListener() {
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                // The new listener, first or replacing one, is bound to the current layout
                // manager. It starts LoadMoreTask only when no earlier one is still running.
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A task that is still running blocks a new one; the request is dropped
                        // rather than queued.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            }
        }
        // Any earlier scroll listener is removed first, so only the newest one can start
        // LoadMoreTask.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes every item decoration; each new layout manager starts without any.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Sets up the list for the module's layout name. forceReset builds a new adapter over
     * addedItems. A new GridLayoutManager is built only when none is set or setAdapter is true,
     * and it then also gets the scroll listener, click listeners and saved position; forceScroll
     * brings back pendingScrollItemId. A null module or an unknown layout name uses the plain list
     * branch at the end.
     */
    public final void setupLayout(boolean forceReset, List<FeedItem> addedItems, boolean forceScroll, boolean setAdapter) {
        // Get view-size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp; for example 1080 px at density 3 gives 360 dp.
        float originalDIPWidth = displaymetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        int columnCount = 2;
        if (activity != null) {
            // One column on narrow screens, two on wider ones
            int narrowColumnCount = originalDIPWidth >= minSpacingPx * 2 + 640 + 20 ? 2 : 1;
            if (!(originalDIPWidth >= minSpacingPx * 2 + 960 + 20)) {
                columnCount = narrowColumnCount;
            }
        } else {
            columnCount = 1;
        }

        if (module != null) {
            // An empty layout name is replaced by the default layout setting and stored on the
            // module.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.uiHelper.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Grid layouts give each column several cells, one item per cell: 3 per column for
                // GRID and GRID_COMPACT, 2 for TILE. On a 2-column screen GRID gives a span of 6,
                // so six items share a row.
                int spanSize = columnCount * 3;
                int viewId;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    viewId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanSize = columnCount * 2;
                    viewId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    viewId = R.layout.feeditem_grid_item_classic_simple;
                }
                if (forceReset) {
                    feedAdapter = new FeedItemAdapter(appContext, addedItems, module, feedsById, modulesById, viewId, -1, DisplayUtils.dpToPx(appContext, 6.0F), true, false, module.getLayout(), mainActivity.getListSettings(), spanSize + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || setAdapter) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
                    final int span = spanSize;
                    // View types -2, -1 and 0 fill the whole row; every other row takes one cell.
                    // Before an adapter exists every position takes one cell.
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // A saved list position is applied to the new manager once and then dropped.
                    if (savedListState != null) {
                        manager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemClickListeners();
                    // Grid layouts pass spanSize, so the scroll lands that many positions before
                    // the remembered item.
                    if (forceScroll) {
                        scrollToSavedItem(spanSize);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.uiHelper.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                // LIST and LIST_RICH use one cell per column, with LIST_RICH choosing the richer
                // row layout.
                if (forceReset) {
                    feedAdapter = new FeedItemAdapter(appContext, addedItems, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4.0F), false, true, module.getLayout(), mainActivity.getListSettings(), columnCount + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || setAdapter) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, columnCount);
                    final int span = columnCount;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        manager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemClickListeners();
                    if (forceScroll) {
                        scrollToSavedItem(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.uiHelper.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Magazine cards: the X2 and X3 names multiply the columns by 2 and 3, the others
                // keep one cell per column, and FLAT names pick the flat card rows. The same row
                // layout fills both of the adapter's layout slots.
                int spanSize;
                int viewId;
                int viewId3Thumb;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanSize = columnCount * 2;
                        viewId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        viewId3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanSize = columnCount * 3;
                        viewId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        viewId3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanSize = columnCount;
                        viewId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        viewId3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    spanSize = columnCount * 2;
                    viewId = R.layout.feeditem_list_item_classic_mg_card_light;
                    viewId3Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    spanSize = columnCount * 3;
                    viewId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    viewId3Thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else {
                    spanSize = columnCount;
                    viewId = R.layout.feeditem_list_item_classic_mg_card_light;
                    viewId3Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                }
                if (forceReset) {
                    feedAdapter = new FeedItemAdapter(appContext, addedItems, module, feedsById, modulesById, viewId, viewId3Thumb,
                            DisplayUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getListSettings(), spanSize + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || setAdapter) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
                    final int span = spanSize;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        manager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemClickListeners();
                    if (forceScroll) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.uiHelper.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Flat stroked cards, one cell per column.
                if (forceReset) {
                    feedAdapter = new FeedItemAdapter(appContext, addedItems, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getListSettings(), columnCount + 1);
                    feedAdapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || setAdapter) {
                    GridLayoutManager manager = new GridLayoutManager(appContext, columnCount);
                    final int span = columnCount;
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (feedAdapter == null) {
                                return 1;
                            }
                            switch (feedAdapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (savedListState != null) {
                        manager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(manager);

                    setupScrollListener();
                    clearItemDecorations();
                    setupItemClickListeners();
                    if (forceScroll) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }
        // Plain list for a missing module or a layout name none of the branches above knows; with
        // no module the adapter gets LIST as the layout name.
        if (appContext.uiHelper.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        if (forceReset) {
            feedAdapter = new FeedItemAdapter(appContext, addedItems, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb,
                    DisplayUtils.dpToPx(appContext, 4.0F), false, true,
                    module != null ? module.getLayout() : "LIST", mainActivity.getListSettings(), columnCount + 1);
            feedAdapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || setAdapter) {
            GridLayoutManager manager = new GridLayoutManager(appContext, columnCount);
            final int span = columnCount;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (feedAdapter == null) {
                        return 1;
                    }
                    switch (feedAdapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                        case 0:
                            return span;
                        default:
                            return 1;
                    }
                }
            });
            if (savedListState != null) {
                manager.onRestoreInstanceState(savedListState);
                savedListState = null;
            }
            recyclerView.setLayoutManager(manager);

            setupScrollListener();
            clearItemDecorations();
            setupItemClickListeners();
            if (forceScroll) {
                scrollToSavedItem(1);
            }
        }
    }

    /**
     * Applies a layout chosen in the picker: placeholders are re-spaced for it, the adapter and
     * layout manager are detached, and setupLayout builds both again over the same items.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = feedAdapter.getItems();
        // While syncing, the old header and placeholders stay in the list unchanged.
        if (!appContext.syncing) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        // Detaching both makes setupLayout install a fresh manager; the new adapter is attached
        // below unless the list holds only the header.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, items, false, true);
        if (feedAdapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    // Inserts null placeholder entries into the list at a layout-dependent interval
    public final void insertPlaceholders(List<FeedItem> list, boolean removeNulls, boolean append) {
        // With removeNulls every existing null entry, header included, is removed before new ones
        // are placed.
        if (removeNulls) {
            Iterator<FeedItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) {
                    iterator.remove();
                }
            }
        }
        // interval is the number of real rows between two placeholders and firstIndex the index of
        // the first one; both start at the plain list values and change below with column count
        // and layout.
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        float density = getResources().getDisplayMetrics().density;
        float originalDIPWidth = displaymetrics.widthPixels / density;
        FragmentActivity activity = getActivity();
        int columnCount = 1;
        int firstIndex;
        if (activity != null) {
            // Same width tests as setupLayout with minSpacingPx at 0: at least 660 dp gives 2
            // columns and a first placeholder at index 2, narrower gives 1 column and index 1.
            if (originalDIPWidth >= minSpacingPx * 2 + 640 + 20) {
                columnCount = 2;
                firstIndex = 2;
            } else {
                firstIndex = 1;
            }
            if (originalDIPWidth >= minSpacingPx * 2 + 960 + 20) {
                columnCount = 2;
                firstIndex = 2;
            }
        } else {
            firstIndex = 1;
        }
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }
            // Magazine layouts: X2 and X3 multiply the columns and set interval to five times the
            // result, for example 2 columns in X3 give 6 and interval 30; plain and FLAT magazines
            // keep interval 10. firstIndex becomes the column count.
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (module.getLayout().contains("FLAT")) {
                        if (!module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                                columnCount *= 3;
                                interval = columnCount * 5;
                            }
                        } else {
                            columnCount *= 2;
                            interval = columnCount * 5;
                        }
                    } else if (!module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                            columnCount *= 3;
                            interval = columnCount * 5;
                        }
                    } else {
                        columnCount *= 2;
                        interval = columnCount * 5;
                    }
                    firstIndex = columnCount;
                }
            } else {
                // GRID and GRID_COMPACT put the first placeholder after three cells per column and
                // then every five times that, for example 1 column gives index 3 and interval 15.
                // TILE uses twice the columns, so 1 column gives index 2 and interval 10.
                firstIndex = columnCount * 3;
                interval = firstIndex * 5;
                if (module.getLayout().equals("TILE")) {
                    columnCount *= 2;
                    interval = columnCount * 5;
                    firstIndex = columnCount;
                }
            }
        }
        // Appending a page continues the adapter's spacing. For a 1-column plain list, 50 rows get
        // nulls at 1, 12, 23, 34 and 45, the header makes 56 entries, offset is (56 - 1 - 2) % 11
        // = 9, and the new page's first null goes at 10 - 9 = 1, adapter index 57, eleven after
        // the null at 46.
        if (append && !removeNulls) {
            int offset = (feedAdapter.getItems().size() - firstIndex - 2) % (interval + 1);
            if (list != null) {
                for (int i = interval - offset; i <= list.size(); i++, i += interval) {
                    list.add(i, null);
                }
            }
        } else if (list != null) {
            // Fresh list: a null at firstIndex, then one after every interval rows; with
            // firstIndex 1 and interval 10 the nulls land at 1, 12, 23 while they fit within the
            // list size.
            for (; firstIndex <= list.size(); firstIndex++, firstIndex += interval) {
                list.add(firstIndex, null);
            }
        }
    }

    /**
     * Appends the next page of 50 rows. Offsets start after the initial load: with pageSize 50,
     * page 1 reads from 50 and page 2 from 100; with pageSize 130 they read from 130 and 180.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex rises even when the query is skipped because the end was reached or no
                // adapter exists.
                pageIndex++;
                if (feedAdapter != null && !endReached) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            items = appContext.dataStore.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup: {
                            FeedGroupData feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroup != null) {
                                if (feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                    items = appContext.dataStore.getFeedItemsByGroup(feedGroup, 50L, pageSize + (pageIndex - 1) * 50L);
                                }
                            }
                            break;
                        }
                        case All:
                            items = appContext.dataStore.getAllFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.dataStore.searchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.metadataHelper.getFeedItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.dataStore.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                // Placeholders continue the adapter's pattern; with no rows nothing is inserted.
                if (!appContext.syncing) {
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // Build view
                if (items == null || items.size() == 0) {
                    // An empty page ends paging. A page shorter than 50 entries is added and also
                    // ends it; the size counts any placeholders inserted above.
                    endReached = true;
                } else {
                    feedAdapter.addItems(items);
                    // loadedItemCount now counts adapter entries, header and placeholders
                    // included.
                    loadedItemCount = feedAdapter.getItemCount();
                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Finds the module that owns a row's feed and opens it in the activity; its module field is
     * separate from the fragment's.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public com.appyet.data.Module module;
        public final int position;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefresh();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem feedItem = feedAdapter.getItem(position);
                if (feedItem != null && feedItem.getFeed() != null) {
                    // The feed comes from feedsById so its module id is the loaded one; a missing
                    // feed or module opens nothing.
                    Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.dataStore.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                if (!FeedArticleListFragment.this.isAdded()) {
                    return;
                }
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Starts an InitialLoadTask unless one is pending or running; such a call is dropped, not
     * queued.
     */
    public void loadModules() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new InitialLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Starts an ApplyChangesTask under the same one-at-a-time rule.
     */
    public void loadFeeds() {
        try {
            if (reloadTask == null || reloadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                reloadTask = new ApplyChangesTask();
                reloadTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Refreshes the shown rows without reloading: the store's current copies of the adapter's
     * items are matched by id and differences are copied into the existing objects, so positions,
     * placeholders and paging stay as they are.
     */
    public class ApplyChangesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.dataStore.refreshFeedItems(feedAdapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem existingItem = feedAdapter.getItem(i);
                    // Null header and placeholder entries and items without a valid id are
                    // skipped.
                    if (existingItem == null || existingItem.getFeedItemId() == null || existingItem.getFeedItemId() < 0)
                        continue;
                    FeedItem changedItem = itemsById.get(existingItem.getFeedItemId());
                    // compare returning false means the stored copy differs; applyChange then
                    // updates the shown object and marks the list changed.
                    if (changedItem != null && !changedItem.compare(existingItem, appContext)) {
                        existingItem.applyChange(changedItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }
                scheduleStopRefreshing();
                if (!(getParentFragment() instanceof TabsFragment)) {
                    updateTitle();
                }

                // The adapter is told about changes only when some item changed and the adapter is
                // attached.
                if (feedAdapter != null && recyclerView.getAdapter() != null && changed) {
                    feedAdapter.notifyDataSetChanged();
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Builds a layout manager only if none is set.
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            reloadTask = null;
        }
    }

    /**
     * Disables this module in the store, runs the store cleanup and leaves the screen by popping
     * the back stack.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.dataStore.setModuleEnabled(moduleId, false);
            appContext.dataStore.cleanup();
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * A new intent reloads the list only while the fragment is visible.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            if (isVisible()) {
                loadModules();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Current endless scroll listener, replaced for each new layout manager.
     */
    public EndlessScrollListener scrollListener;
    /**
     * Running or last load-more task; onLoadMore checks its status before starting another.
     */
    public LoadMoreTask loadMoreTask = null;

    /**
     * List position waiting for the next layout manager; set on pause, save, restore and
     * orientation change, cleared once applied.
     */
    public Parcelable savedListState;

    /**
     * Real rows after the initial load; after a load-more page it holds the adapter's whole count
     * instead.
     */
    public int loadedItemCount = 0;

    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";

    private void onItemClick(final RecyclerView parent, final int position, final View view) {
        openFeedItems(position);
    }

    private boolean onItemLongClick(final RecyclerView parent, final int position, final View view) {
        showItemMenu(position);
        return true;
    }

    /**
     * Called for every new layout manager; a tap opens the reader at that position and a long
     * press opens the action sheet.
     */
    public final void setupItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this::onItemClick);
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * Passes the adapter's own list, so the reader sees the same entries and positions as the
     * screen.
     */
    public final void openFeedItems(final int position) {
        listener.onFeedItemOpen(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Scrolls to span positions before the remembered article: a match at index 20 with span 3
     * scrolls to 17. Each matching index scrolls in turn, and the id is cleared in finally so it
     * is used once even after an error.
     */
    public final void scrollToSavedItem(int span) {
        try {
            if (pendingScrollItemId != null && feedAdapter != null) {
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem feedItem = feedAdapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(pendingScrollItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - span);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            pendingScrollItemId = null;
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * ScrollState UP hides the bottom bar and mini player and DOWN shows them again; each changes
     * only when the bar's current state differs.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarShown()) {
                mainActivity.hideBottomBar(null);
                appContext.playbackController.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarShown()) {
                mainActivity.showBottomBar(null);
                appContext.playbackController.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Collects the request ids of every tracked download as Long values; downloadItem uses feed
     * item ids as request ids. A non-numeric id throws NumberFormatException, which the loading
     * tasks catch and log.
     */
    public final List<Long> loadDownloadIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    ids.add(Long.valueOf(request.id));
                }
            }
        }
        return ids;
    }

    /**
     * Listens for appContext's download action broadcasts while resumed; onPause unregisters the
     * same receiver.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Runs every second while the view exists. For visible rows with an enclosure it copies the
     * tracker's state and percent into the item and redraws only rows that changed; it also
     * redraws rows whose playing state disagrees with appContext's current playing id or play
     * state.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager manager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            if (manager == null) {
                return;
            }
            int first = manager.findFirstVisibleItemPosition();
            int last = manager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                FeedItem feedItem = feedAdapter.getItem(i);
                // Header, placeholder and invalid-id rows have nothing to show.
                if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0) {
                    continue;
                }
                if (feedItem.getEnclosureLink() != null && tracker != null) {
                    Download download = tracker.getDownload(feedItem.getMediaUrl());
                    if (download != null) {
                        // Only a change in state or percent triggers a redraw, so idle rows are
                        // not rebound every second.
                        if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                            feedItem.DownloadState = download.state;
                            feedItem.PercentDownloaded = download.getPercentDownloaded();
                            feedAdapter.notifyItemChanged(i, feedItem);
                            Logger.debug("mAdapter: " + i);
                        }
                    } else if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                        // No tracked download: the state is set to -1 once; rows already at -1 or
                        // -2 are left alone.
                        feedItem.DownloadState = -1;
                        feedAdapter.notifyItemChanged(i, feedItem);
                        Logger.debug("mAdapter: " + i);
                    }
                }
                // Redraws when a row shows as playing but is not the current item, or the reverse.
                if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.currentPlayingId)) || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.currentPlayingId))) {
                    feedAdapter.notifyItemChanged(i, feedItem);
                    Logger.debug("mAdapter: " + i);
                }
                // Redraws the playing row when its play state differs from appContext's current
                // one.
                if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.currentPlayingId) && feedItem.playState != appContext.currentPlayState) {
                    feedAdapter.notifyItemChanged(i, feedItem);
                    Logger.debug("mAdapter: " + i);
                }
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
        // Reposted on the view after each pass; once the view is gone the loop stops.
        if (getView() != null) {
            getView().postDelayed(refreshRunnable, 1000L);
        }
    }

    /**
     * Null until the first setupLayout with forceReset; the sort dialog sets it back to null to
     * force a rebuild.
     */
    public FeedItemAdapter feedAdapter;


}
