/*
 * Selects each content tab of MainActivity and checks its list against StandInServer's data: the
 * first page, pull to refresh, paging at the end, tapping an item, and the failed or empty case.
 * The helpers do the work the lists need on the host. showTab and loadMore wait until the list has
 * items and no trailing loading row (view type 0). text forces a measure and layout so the row at
 * a position is bound. pullToRefresh sends touch events, then calls the refresh listener through
 * reflection. Tests that reroute a path rely on the teardown's routeAll to put back the defaults,
 * and every test destroys the service.
 */
package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.competitions.CompetitionsWebActivity;
import com.miretix.jacarandafm.newsfeed.NewsFeedWebActivity;
import com.miretix.jacarandafm.services.CommonService;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StandInServer;

/** J12-J14: the news, rewind and competitions tabs against the stand-ins (45 stories, 30 rewind items, 25 competitions). */
@RunWith(RobolectricTestRunner.class)
public class TabsTest
{
    private Launcher launcher;
    private MainActivity main;

    @After
    public void stopServiceAndRestoreTheStandIns()
    {
        launcher.service.destroy();
        StandInServer.routeAll();
    }

    @Test
    public void eachTabListsRefreshesLoadsMoreAndOpensOrPlaysAnItem() throws Exception
    {
        // Each media source reports a 10000 ms duration and prepares after 200 ms, so a tapped
        // rewind item can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 200));
        launch();

        // J12: the newest 20 stories, the newest as the hero entry; pull to refresh; 10 older ones at the end
        RecyclerView news = showTab(1, R.id.rvNewsPages);
        // 20 is the first page: with 45 stories the newest, story 45, is the hero row at 0, and
        // story 44 is the first ordinary row.
        assertEquals(20, news.getAdapter().getItemCount());
        assertEquals("News story 45", text(news, 0, R.id.newsFeedHeroEntryTitle));
        assertEquals("News story 44", text(news, 1, R.id.txtNewsPageTitle));
        // A refresh reloads the first page, so the count goes back to 20 instead of growing.
        pullToRefresh(news);
        assertEquals(20, news.getAdapter().getItemCount());
        // Position 1 holds story 44, so the article page's URL must start with story 44's path.
        news.findViewHolderForAdapterPosition(1).itemView.performClick();
        NewsFeedWebActivity article = Launcher.open(main, NewsFeedWebActivity.class);
        WebView page = article.findViewById(R.id.wvNewsFeed);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://www.radio-station.example/news/44/"));
        // The article is finished so that the next steps drive MainActivity's list again.
        article.finish();
        // Worked: 20 + 10 older stories gives 30, and row 29 holds story 45 − 29 = 16.
        assertEquals(30, loadMore(news));
        assertEquals("News story 16", text(news, 29, R.id.txtNewsPageTitle));

        // J13: page 1, then page 2; refresh goes back to page 1; a tap plays an item, a second tap pauses it
        RecyclerView rewind = showTab(2, R.id.rvRewindItems);
        // Rewind pages hold 10 items: page 1 runs from 30 down to 21, so after one loadMore row 19
        // holds item 30 − 19 = 11.
        assertEquals("Rewind 30", text(rewind, 0, R.id.rewindItemTitle));
        assertEquals(20, loadMore(rewind));
        assertEquals("Rewind 11", text(rewind, 19, R.id.rewindItemTitle));
        pullToRefresh(rewind);
        // The refresh drops the list back to page 1's 10 items.
        assertEquals(10, rewind.getAdapter().getItemCount());
        View playPause = rewind.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rewindPlayPauseButton);
        // The stream service plays before the tap; after the item starts, the service is checked
        // as no longer playing.
        assertTrue(launcher.service.get().isPlaying());
        playPause.performClick();
        launcher.run(1000);
        // The row's player is read from CommonService's static field only after the tap has
        // created it.
        MediaPlayer player = CommonService.player;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource("https://www.radio-station.example/audio/rewind-30.wav"), shadowOf(player).getDataSource());
        assertFalse(launcher.service.get().isPlaying());
        // A second tap on the same button pauses the item; 500 ms lets the pause take effect.
        playPause.performClick();
        launcher.run(500);
        assertFalse(player.isPlaying());

        // J14: leaving the rewind tab releases its player; the competitions grid pages with the app's credentials
        RecyclerView competitions = showTab(3, R.id.rvCompetitionItems);
        // Selecting another tab released the rewind player, so its shadow is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("Competition 1", text(competitions, 0, R.id.txtCompetitionItemTitle));
        // Competitions also page by 10 (10, then 20, and back to 10 after a refresh). The grid
        // runs from Competition 1 at row 0, so row 2 is Competition 3.
        assertEquals(20, loadMore(competitions));
        pullToRefresh(competitions);
        assertEquals(10, competitions.getAdapter().getItemCount());
        competitions.findViewHolderForAdapterPosition(2).itemView.performClick();
        CompetitionsWebActivity competition = Launcher.open(main, CompetitionsWebActivity.class);
        WebView competitionPage = competition.findViewById(R.id.wvCompetition);
        assertTrue(shadowOf(competitionPage).getLastLoadedUrl().startsWith("http://www.radiostation.example/competitions/3/"));
        shadowOf(competition).clickMenuItem(R.id.competitionShare);
        // The share item starts a chooser, and the ACTION_SEND intent with "title: url" text sits
        // inside it as EXTRA_INTENT.
        Intent share = shadowOf(competition).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Competition 3: http://www.radiostation.example/competitions/3/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRewindRowShowsOnlyItsOwnItemAndAnItemThatFailsPlaysAgainOnTheNextTap() throws Exception
    {
        // items 1-5 have itunes data (item 1 a duration in plain seconds), items 6-10 have none
        StringBuilder items = new StringBuilder();
        // Builds a 10-item feed by hand; every item shares one enclosure URL, and items 1-5 get an
        // itunes duration ("45" for item 1, "0:10" for the rest).
        for (int i = 1; i <= 10; i++)
        {
            items.append(i > 1 ? "," : "").append("{\"title\":\"Item ").append(i).append("\",\"pubDate\":\"Mon, 1 Jun 2026 10:00:00 GMT\",")
                    .append("\"source\":{\"name\":\"Radio Station\"},\"enclosure\":{\"url\":\"https://www.radio-station.example/audio/rewind-1.wav\"}")
                    .append(i <= 5 ? ",\"itunes\":{\"duration\":\"" + (i == 1 ? "45" : "0:10") + "\"}}" : "}");
        }
        StandInServer.route("mobile-api.radiostation.example", "/api/v1/rewind/", exchange -> answer(exchange, 200,
                "{\"next_page\":0,\"channel\":{\"items\":[" + items + "]}}"));
        // A one-element array lets the lambda flip the flag: only the first media source gets an
        // error scheduled 300 ms into playback, and later ones play.
        boolean[] failed = {false};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 200);
            if (!failed[0])
            {
                failed[0] = true;
                info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        launch();
        RecyclerView rewind = showTab(2, R.id.rvRewindItems);
        // Item 1's plain "45" seconds shows as "45 sec" at the end of its footer.
        assertTrue(text(rewind, 0, R.id.rewindFooterText).endsWith("| 45 sec"));
        // the rows of items 1-3 are reused for items 6 and 7 once the list has jumped to its end and back
        assertEquals("", text(rewind, 9, R.id.rewindItemAuthor));
        // Row 5 holds item 6, which has no itunes data; an empty concatenation means both its
        // author and footer are blank.
        assertEquals("", text(rewind, 5, R.id.rewindItemAuthor) + text(rewind, 5, R.id.rewindFooterText));

        // J13: the first tap's playback fails: the row shows play again, and the next tap plays the item
        text(rewind, 0, R.id.rewindItemTitle);
        // The text call above scrolled back to row 0 and laid the list out, so its view holder
        // exists here.
        android.widget.ImageView playPause = rewind.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rewindPlayPauseButton);
        playPause.performClick();
        // 1500 ms covers the 200 ms prepare and the error at 300 ms, after which the player has
        // been released and the button shows play again.
        launcher.run(1500);
        MediaPlayer failedPlayer = CommonService.player;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failedPlayer).getState());
        assertEquals(R.drawable.play_play_small, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        launcher.run(1000);
        // The retry creates a new player, and since failed[0] is already set, this one gets no
        // error.
        assertTrue(CommonService.player != failedPlayer && CommonService.player.isPlaying());
    }

    @Test
    public void atTheLastPageTheLoadingRowGoesAndTheListStays() throws Exception
    {
        launch();
        RecyclerView news = showTab(1, R.id.rvNewsPages);
        // Worked paging for 45 stories: 20, 30, 40, 45. At the last page the loading row goes, a
        // further loadMore leaves 45, and the last row is story 1.
        assertEquals(30, loadMore(news));
        assertEquals(40, loadMore(news));
        assertEquals(45, loadMore(news));
        assertEquals(45, loadMore(news));
        assertEquals("News story 1", text(news, 44, R.id.txtNewsPageTitle));

        RecyclerView rewind = showTab(2, R.id.rvRewindItems);
        // Rewind's 30 items come in pages of 10: 20, then 30, then 30 again; row 29 is Rewind 1.
        assertEquals(20, loadMore(rewind));
        assertEquals(30, loadMore(rewind));
        assertEquals(30, loadMore(rewind));
        assertEquals("Rewind 1", text(rewind, 29, R.id.rewindItemTitle));

        RecyclerView competitions = showTab(3, R.id.rvCompetitionItems);
        // Competitions' 25 items: 20, then 25, then 25 again; row 24 is Competition 25.
        assertEquals(20, loadMore(competitions));
        assertEquals(25, loadMore(competitions));
        assertEquals(25, loadMore(competitions));
        assertEquals("Competition 25", text(competitions, 24, R.id.txtCompetitionItemTitle));
    }

    @Test
    public void aFailedOrEmptyAnswerShowsTheTryAgainScreen() throws Exception
    {
        // There are three ways to get nothing: a 500 for news, a 503 for rewind, and a 200 with an
        // empty competitions list.
        StandInServer.route("www.radio-station.example", "/api/v1/news_feed/", exchange -> answer(exchange, 500, ""));
        StandInServer.route("mobile-api.radiostation.example", "/api/v1/rewind/", exchange -> answer(exchange, 503, ""));
        StandInServer.route("www.radiostation.example", "/api/v1/competitions/",
                exchange -> answer(exchange, 200, "{\"next_page\":0,\"competitions\":[]}"));
        launch();
        // Each row holds a tab position, its list's id and its try-again layout's id.
        int[][] tabs = {{1, R.id.rvNewsPages, R.id.lytNewsFeedNoStories}, {2, R.id.rvRewindItems, R.id.lytRewindNoItems},
                {3, R.id.rvCompetitionItems, R.id.lytCompetitionsNoStories}};
        for (int[] tab : tabs)
        {
            ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(tab[0]).select();
            launcher.waitFor(() -> main.findViewById(tab[2]).isShown(), 10_000);
            RecyclerView list = main.findViewById(tab[1]);
            assertEquals(0, list.getAdapter().getItemCount());
            // The list's parent, the refresh layout, is hidden, not only emptied.
            assertEquals(View.GONE, ((View) list.getParent()).getVisibility());
            assertTrue(main.findViewById(tab[2]).isShown());
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException
    {
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // For sendResponseHeaders, -1 means no body and 0 would mean a chunked body of unknown
        // length, so an empty body must use -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void launch() throws Exception
    {
        // With the wizard marked done, the launch goes straight to the tabs.
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        launcher = Launcher.launch();
        main = launcher.main.get();
    }

    /** Shows the tab and waits for its list's first items. */
    private RecyclerView showTab(int position, int listId) throws Exception
    {
        ((TabLayout) main.findViewById(R.id.mainTabs)).getTabAt(position).select();
        RecyclerView list = main.findViewById(listId);
        // The wait needs an adapter, at least one item and no trailing loading row, so the first
        // page has fully arrived.
        launcher.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && !loading(list), 10_000);
        return list;
    }

    /** Scrolls to the end of the list, which adds the loading row and asks for more, and answers how many items it holds once that row has gone. */
    private int loadMore(RecyclerView list) throws Exception
    {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The 300 ms lets the loading row appear first; without it, the wait below could pass at
        // once and return the old count.
        launcher.run(300);
        launcher.waitFor(() -> !loading(list), 10_000);
        return list.getAdapter().getItemCount();
    }

    /** Whether the list ends in its loading row (the adapters' progress view type, 0). */
    private static boolean loading(RecyclerView list)
    {
        // The count check keeps an empty list from asking for the view type of a row that does not
        // exist.
        int count = list.getAdapter().getItemCount();
        return count > 0 && list.getAdapter().getItemViewType(count - 1) == 0;
    }

    /** Scrolls to the top and pulls the list down, as the user's finger does. */
    private void pullToRefresh(RecyclerView list) throws Exception
    {
        list.scrollToPosition(0);
        launcher.run(200);
        // The list's parent is the SwipeRefreshLayout, which is the view that takes the pull.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        long time = SystemClock.uptimeMillis();
        // Down at y 10, moves in 20 px steps to 600, then up at 600, with each event's time rising
        // by 1 ms per pixel.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20)
        {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 620, MotionEvent.ACTION_UP, 100, 600, 0));
        // the pull set the spinner going; its animation, which the host does not draw, calls the listener at its end
        assertTrue(swipe.isRefreshing());
        // The listener is only reachable through the private mListener field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits for the refresh's load to end and the spinner to stop.
        launcher.waitFor(() -> !swipe.isRefreshing(), 10_000);
        assertFalse(swipe.isRefreshing());
    }

    private static String text(RecyclerView list, int position, int textId)
    {
        // Scrolling and then measuring and laying out at the list's own size binds the row at this
        // position, so its view holder can be found without a drawn frame.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }
}
