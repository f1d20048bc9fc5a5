/*
 * Robolectric tests of podcast downloads started from the Media list, and of the receiver, scroll
 * and panel behaviour around them. Most tests store an episode with episode(37), open a module
 * with open, drive the long-press sheet with sheet and clickInDialog, and then read the download's
 * state from the tracker held by ExoDownLoadManger.getSingle(). That state is keyed by the item's
 * media URL. The other tests check that the download receiver is registered only while the
 * activity is resumed, that dragging the list hides the bottom bar and the mini player, and that
 * the bottom panel's overlay follows the panel's state and the back key.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.feed.list.FeedArticleListFragment;
import app.feed.receiver.DownloadReceiver;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FeedDownloadTest extends FeedTest {

    /**
     * Fetched again on every call rather than kept in a field, so each check reads whatever
     * tracker the singleton holds at that moment.
     */
    private DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * The lookup is by media URL, and it returns null once the download has been removed, which
     * the delete test relies on.
     */
    private Download download(FeedItem item) {
        return tracker().getDownload(item.getMediaUrl());
    }

    @Test
    public void downloadShowsItsProgressAndTheFileArrives() throws Exception {
        FeedItem item = episode(37);
        FeedArticleListFragment list = open("Media", 2);
        // Position 1 is the first item, because adapter slot 0 is the header. With podcast
        // downloads disallowed, the sheet lists only the four item actions; turning the setting
        // back on and reopening the sheet adds Download for the click that follows.
        app.metadataSettings.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete"), sheet(1));
        app.metadataSettings.MetadataSetting.IsAllowPodcastDownload = true;
        sheet(1);
        clickInDialog("Download");
        assertNotNull(find(activity.findViewById(R.id.main_coordinator_layout), "Downloading: Episode"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_indicator).getVisibility());

        Set<String> shown = new HashSet<>();
        // Each turn advances the main looper by one second and records the row's status text, for
        // at most 100 turns or until the download completes; the short sleep gives the download's
        // own thread time to progress between turns.
        for (int i = 0; i < 100 && download(item).state != Download.STATE_COMPLETED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shown.add(((TextView) itemViews().get(1).findViewById(R.id.download_status)).getText().toString());
            Thread.sleep(30);
        }
        waitFor(() -> "Downloaded".equals(((TextView) itemViews().get(1).findViewById(R.id.download_status)).getText().toString()));
        // The pattern matches one or two digits with no leading zero, so only 1% to 99% count; at
        // least one such in-between status must have been seen.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("[1-9][0-9]?%")));
        assertEquals(View.GONE, activity.findViewById(R.id.download_indicator).getVisibility());
        // The file is saved under the app's files directory in downloads/, named by the feed item
        // id, and its size is checked against a fixed byte count.
        assertEquals(300044, new File(app.getFilesDir(), "downloads/" + item.getFeedItemId()).length());

        // Downloading an item that is already downloaded must hand back the same Download object
        // and keep exactly one entry in the tracker.
        Download first = download(item);
        list.downloadItem(1);
        assertSame(first, download(item));
        assertEquals(1, tracker().getDownloads().size());

        // A news item is stored before the Download module opens, so the check shows that module
        // lists only the downloaded episode.
        insert(1, "News ", 1);
        open("Download", 5);
        assertEquals(Collections.singletonList("Episode"), withoutPlaceholders());
    }

    @Test
    public void pauseResumeAndDeleteFollowTheDownloadsState() {
        FeedItem item = episode(37);
        open("Media", 2);
        sheet(1);
        clickInDialog("Download");
        // The sheet is read only once the state is DOWNLOADING: Pause appears while a download
        // runs, Resume once it is stopped, and neither after it completes.
        waitFor(() -> download(item).state == Download.STATE_DOWNLOADING);
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Pause", "Delete download"), sheet(1));
        clickInDialog("Pause");
        // No waitFor follows the click, so the state must already be STOPPED after the idle that
        // clickInDialog runs.
        assertEquals(Download.STATE_STOPPED, download(item).state);
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Resume", "Delete download"), sheet(1));
        clickInDialog("Resume");
        waitFor(() -> download(item).state == Download.STATE_COMPLETED);
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Delete download"), sheet(1));
        clickInDialog("Delete download");
        // Deleting removes both the tracker's entry and the file on disk.
        assertEquals(null, download(item));
        assertFalse(new File(app.getFilesDir(), "downloads/" + item.getFeedItemId()).exists());
    }

    @Test
    public void deletingADownloadAsItStartsLeavesNoFile() throws Exception {
        FeedItem item = episode(37);
        open("Media", 2);
        // The latch is set before the download starts and is counted down only after Delete
        // download is clicked, so the delete happens while it is still closed.
        server.hold = new CountDownLatch(1);
        sheet(1);
        clickInDialog("Download");
        waitFor(() -> download(item).state == Download.STATE_DOWNLOADING);
        sheet(1);
        clickInDialog("Delete download");
        server.hold.countDown();
        // Blocks until the executor has run an empty task, and only then checks that no file was
        // left behind.
        tracker().executor.submit(() -> { }).get();
        assertFalse(new File(app.getFilesDir(), "downloads/" + item.getFeedItemId()).exists());
    }

    @Test
    public void theReceiverHandsBroadcastsToTheResumedListOnly() {
        FeedArticleListFragment list = open("Feed", 1);
        // The receiver is registered while the list is open, a broadcast of downloadAction makes
        // the list reload and show the newly stored item, and pausing unregisters the receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof DownloadReceiver));
        insert(1, "News ", 1);
        app.sendBroadcast(new Intent(app.downloadAction));
        waitFor(() -> list.loadTask == null && titles().contains("News 1"));

        controller.pause();
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof DownloadReceiver));
    }

    /**
     * Sends a down event, scrolls the recycler view straight to toY, then sends an up event 50 ms
     * later at the same point, so the scroll happens between the two touches.
     */
    private void drag(FeedArticleListFragment list, int toY) {
        long now = SystemClock.uptimeMillis();
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 200, 0));
        list.recyclerView.scrollTo(0, toY);
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 200, 0));
    }

    @Test
    public void scrollingHidesAndShowsTheBottomBarAndTheMiniPlayer() {
        // Thirty items give the list enough content to scroll by 300.
        insert(1, "News ", 30);
        FeedArticleListFragment list = open("Feed", 1);
        drag(list, 300);
        assertFalse(activity.isBottomBarShown());
        assertEquals(View.GONE, activity.findViewById(R.id.mini_player).getVisibility());
        drag(list, 0);
        assertTrue(activity.isBottomBarShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mini_player).getVisibility());
    }

    @Test
    public void thePanelShowsTheOverlayAndBackClosesIt() {
        open("Feed", 1);
        // Expanding the panel shows the overlay; a pause and resume hides it again.
        activity.panelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        assertTrue(activity.isOverlayShown());
        controller.pause().resume();
        assertFalse(activity.isOverlayShown());

        // Back with the panel expanded collapses the panel and hides the overlay, and the list
        // fragment stays in place.
        activity.panelBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        activity.onBackPressed();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.panelBehavior.getState());
        assertFalse(activity.isOverlayShown());
        assertNotNull(list());
    }
}
