/*
 * onCreate builds one bottom-bar button per enabled module from the store, then a final "All"
 * button. Each button calls openModule, which swaps a fragment into main_content_frame under the
 * tag "ContentFrameFragment" and selects the button whose tag equals the guid it is given. The
 * bottom sheet, the overlay and the back key work together: expanding the sheet shows the overlay,
 * a tap on the overlay calls closePanel, and back while expanded goes to the current fragment.
 * currentModuleId records the module last opened, so reloadModule and forum sign-in results can
 * rebuild it. setCurrentFragment and setGestureListener let the shown fragment receive new
 * intents, the back key and touches.
 */
package com.appyet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.feed.common.ColorUtils;
import app.feed.core.FeedConstants;
import app.feed.dialog.OnPanelClosedListener;
import app.feed.list.FeedArticleListFragment;
import app.feed.util.StringUtils;
import app.forum.account.ForumBrowseHostFragment;
import app.gesture.FragmentGestureListener;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.SettingsManager;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import net.i_Favorites.TVnews.R;

import java.util.List;

/**
 * The main screen: the app bar, the open module in main_content_frame, the panel with the mini
 * player in bottom_sheet_frame, and a bottom bar with a button per module and one for all items.
 * It opens the first module at start, and the Preview of a feed link it is handed.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnFeedOpenListener {
    public ApplicationContext appContext;
    /**
     * Set only through setCurrentFragment; it gets onNewIntent calls and, when it implements
     * OnPanelClosedListener, the back key while the panel is expanded.
     */
    public Fragment currentFragment;
    /**
     * Id of the module last passed to openModule; 0 after the All button. reloadModule and
     * onActivityResult use it to decide what to rebuild.
     */
    public long currentModuleId;
    public LinearLayout bottomBar;
    public View overlay;
    public BottomSheetBehaviorEx<View> panelBehavior;
    /**
     * Null until setGestureListener is called; after that, dispatchTouchEvent feeds it every touch
     * before normal dispatch.
     */
    public GestureDetector gestureDetector;

    /**
     * Registered only between onResume and onPause, so the indicator follows download changes
     * while the screen is in front.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDownloadIndicator();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast relies on ApplicationContext being the app's Application class.
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        overlay = findViewById(R.id.overlay);
        bottomBar = findViewById(R.id.bottom_bar);
        // Only enabled modules, ordered by ModuleId; this order fixes the button order and which
        // module opens first.
        List<Module> modules = appContext.dataStore.getModules();
        for (Module module : modules) {
            // The button's tag is the module guid, which openModule compares with its guid
            // argument to mark the selection. Each lambda captures its own module, so every button
            // opens its own one.
            addBottomButton(StringUtils.resolveText(this, module.getName()), module.getGuid(),
                    v -> openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false));
        }
        // Its tag "All" equals the guid openModule receives for it, so it is selected like a
        // module button; its moduleId 0 becomes currentModuleId.
        addBottomButton(getString(R.string.all), "All", v -> openModule("All", 0, "All", false, false));

        View panel = findViewById(R.id.bottom_sheet_frame);
        panelBehavior = new BottomSheetBehaviorEx<>();
        // The peek height is the frame's declared layout height, so the collapsed sheet shows the
        // whole frame.
        panelBehavior.setPeekHeight(panel.getLayoutParams().height);
        panelBehavior.attachTo(panel);
        // Only STATE_EXPANDED is acted on; the overlay is hidden again through closePanel.
        panelBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    showOverlay(v -> closePanel(), true);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        // Hands the mini player view to the playback controller held by the application object,
        // which the screens share.
        appContext.playbackController.miniPlayer = findViewById(R.id.mini_player);

        refreshUnreadCount();
        // On recreation the fragment manager restores the tagged content fragment, so the first
        // module opens only when none exists; with no enabled modules, nothing opens.
        if (getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") == null && !modules.isEmpty()) {
            Module first = modules.get(0);
            openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
        }
        // Only on a fresh start: after recreation, a Preview pushed earlier is already on the
        // restored back stack.
        if (savedInstanceState == null) {
            openPreview(getIntent());
        }
    }

    /**
     * Width 0 with weight 1 splits the bar evenly; for example, three modules plus All give each
     * button a quarter of the width.
     */
    private void addBottomButton(String text, String tag, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTag(tag);
        button.setOnClickListener(onClick);
        bottomBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * A feed link handed to the app (ACTION_VIEW) opens its Preview list on the back stack, the
     * link as its title.
     */
    public void openPreview(Intent intent) {
        // Any intent other than ACTION_VIEW with a data URI, such as the launcher's MAIN intent,
        // is ignored, so onCreate and onNewIntent can pass any intent.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", intent.getDataString());
        args.putString("PreviewTitle", intent.getDataString());
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        // Because this goes on the back stack, back returns to the module that was shown.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment").addToBackStack(null).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        registerReceiver(downloadReceiver, new IntentFilter(appContext.downloadAction), Context.RECEIVER_NOT_EXPORTED);
        // Changes made while paused were not received, so the indicator is read once right away.
        refreshDownloadIndicator();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Shows the module: a feed list for Feed, Media, FeedQuery, FeedGroup and Download modules, the
     * forum screens for a Forum module, and the list of all items, given no arguments, for "All".
     * Its bottom-bar button is marked selected, and its name is the title.
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        Fragment fragment;
        // Forum modules get only ModuleId. Other types also pass their type as DisplayType; for
        // example, a "Media" module yields DisplayType "Media".
        if (type.equals("Forum")) {
            fragment = new ForumBrowseHostFragment();
        } else if (type.equals("All")) {
            fragment = new FeedArticleListFragment();
            // Null arguments, not an empty bundle, stand for the all-items list; the ModuleId put
            // above is dropped.
            args = null;
        } else {
            fragment = new FeedArticleListFragment();
            args.putString("DisplayType", type);
        }
        fragment.setArguments(args);
        // Set before the transaction, so a later reloadModule compares against the module now
        // shown.
        currentModuleId = moduleId;
        // Every button is updated: those whose tag equals guid become selected, and the title
        // takes the selected button's text. If no tag matches, the selection is cleared and the
        // old title stays; if two match, the later button's text wins.
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            Button button = (Button) bottomBar.getChildAt(i);
            button.setSelected(button.getTag().equals(guid));
            if (button.isSelected()) {
                setToolbarTitle(button.getText().toString());
            }
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // animate only adds the standard open transition.
        if (animate) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // Without the back stack the previous content is simply replaced, so back does not return
        // to it.
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commit applies the swap asynchronously on the main thread.
        ft.commit();
    }

    /**
     * Opens the module anew; unless forced, only when it is the one shown.
     */
    public void reloadModule(boolean force, boolean addToBackStack, long moduleId) {
        // getModule reads the row whatever its IsEnabled is; an id missing from the store does
        // nothing.
        Module module = appContext.dataStore.getModule(moduleId);
        // For example, with module 5 shown, reloadModule(false, false, 7) does nothing, while
        // reloadModule(true, false, 7) opens module 7.
        if (module != null && (force || moduleId == currentModuleId)) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, false);
        }
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /**
     * Colours the action bar as the theme says and shows the app bar.
     */
    public void updateToolbar() {
        // Colouring is skipped when there is no framework action bar; the app bar is shown either
        // way.
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtils.parseColor(appContext.uiHelper.getThemeConfig().ActionBarBgColor)));
        }
        findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /**
     * The count covers visible items only: not deleted and in enabled modules.
     */
    public void refreshUnreadCount() {
        ((TextView) findViewById(R.id.unread_count)).setText(String.valueOf(appContext.dataStore.getUnreadCount()));
    }

    public void refreshDownloadIndicator() {
        // The tracker's state is read directly; the broadcast only prompts this re-read.
        boolean downloading = ExoDownLoadManger.getSingle().getExoDownloadTracker().isDownloading();
        findViewById(R.id.download_indicator).setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    public SettingsManager getListSettings() {
        return appContext.settings;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public boolean isOverlayShown() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the dimming overlay; a tap on it runs onClick.
     */
    public void showOverlay(View.OnClickListener onClick, boolean show) {
        // closePanel passes a null listener along with hiding.
        overlay.setOnClickListener(onClick);
        overlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void closePanel() {
        // The overlay is hidden at once, not when the sheet finishes settling.
        panelBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        showOverlay(null, false);
    }

    public boolean isBottomBarShown() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void showBottomBar(Runnable onDone) {
        setBottomBarVisibility(View.VISIBLE, onDone);
    }

    public void hideBottomBar(Runnable onDone) {
        setBottomBarVisibility(View.GONE, onDone);
    }

    /**
     * onDone runs synchronously, right after the visibility change.
     */
    private void setBottomBarVisibility(int visibility, Runnable onDone) {
        bottomBar.setVisibility(visibility);
        if (onDone != null) {
            onDone.run();
        }
    }

    public void setGestureListener(FragmentGestureListener listener) {
        // Replaces any earlier detector, so only the latest listener receives touches.
        gestureDetector = new GestureDetector(this, listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes: its result is ignored and the event still goes through
        // normal dispatch, so the views below keep working.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Opens the article screen with the chosen item; outside Preview it is marked read in the
     * store, which the list picks up when it resumes.
     */
    @Override
    public void onFeedItemOpen(List<FeedItem> feedItems, Module feedModule, FeedConstants.DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int selectedItem, Long selectedModuleId) {
        // selectedItem must be a valid index into feedItems; a null slot opens nothing.
        FeedItem item = feedItems.get(selectedItem);
        if (item == null) {
            return;
        }
        // Preview items are left untouched in the store, and the unread count is not refreshed.
        if (displayType != FeedConstants.DisplayType.Preview) {
            appContext.dataStore.updateIsRead(item, true);
            refreshUnreadCount();
        }
        // The extra keys match those ArticleActivity reads; only title and description are passed.
        startActivity(new Intent(this, ArticleActivity.class)
                .putExtra("Title", item.getTitle())
                .putExtra("Content", item.getDescription()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent);
        refreshUnreadCount();
        // The current fragment sees the intent before any Preview is pushed over it.
        if (currentFragment != null) {
            currentFragment.onNewIntent(intent);
        }
        openPreview(intent);
    }

    /**
     * A forum sign-in (3) or sign-up (7) that succeeded reloads the forum module.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A forced reload of currentModuleId rebuilds the module shown, so the forum screens pick
        // up the newly stored account.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            reloadModule(true, false, currentModuleId);
        }
    }

    @Override
    public void onBackPressed() {
        // With the panel expanded and a fragment that handles panel closing, back goes only to
        // that fragment. Otherwise the usual handling pops the back stack or finishes the
        // activity.
        if (panelBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && currentFragment instanceof OnPanelClosedListener) {
            ((OnPanelClosedListener) currentFragment).onPanelClosed();
        } else {
            super.onBackPressed();
        }
    }
}
