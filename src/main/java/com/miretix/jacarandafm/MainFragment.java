package com.miretix.jacarandafm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.material.tabs.TabLayout;
import com.miretix.jacarandafm.competitions.CompetitionsFragment;
import com.miretix.jacarandafm.newsfeed.NewsFeedFragment;
import com.miretix.jacarandafm.newsfeed.model.NewsPageTv;
import com.miretix.jacarandafm.rewind.RewindFragment;
import com.miretix.jacarandafm.services.PresentationService;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.List;

/**
 * The main screen: the play, news, rewind and competitions tabs. Its statics hand the play screen's and the TV
 * news' updates on to the cast presentation when one runs.
 */
public class MainFragment extends Fragment {
    private static final String TAG = "MainFragment";

    /**
     * Position of the news tab. When this tab is shown, the cast screen switches to the news.
     */
    private static final int TAB_NEWS = 1;
    /**
     * TAB_TITLES and TAB_ICONS are indexed by tab position and must match the order in getItem.
     * The length of TAB_TITLES sets the tab count.
     */
    private static final int[] TAB_TITLES = {R.string.tabPlay, R.string.tabNews, R.string.rewind, R.string.competitions};
    private static final int[] TAB_ICONS = {R.drawable.tab_play, R.drawable.tab_news, R.drawable.tab_rewind, R.drawable.tab_competitions};

    private TabLayout tabLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        ViewPager viewPager = view.findViewById(R.id.mainViewPager);
        viewPager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        tabLayout = view.findViewById(R.id.mainTabs);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, which drops any
        // icons, so the icons are set only after it.
        tabLayout.setupWithViewPager(viewPager);
        setUpTabIcons();

        return view;
    }

    /**
     * Colours the tab bar, e.g. with the station's toolbar colour.
     */
    public void setTabColor(int colorResId) {
        // Only valid after onCreateView, because tabLayout is set there.
        tabLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), colorResId));
    }

    public void setUpTabIcons() {
        // getTabAt returns null for a position that has no tab, and such positions are skipped.
        for (int i = 0; i < TAB_ICONS.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(TAB_ICONS[i]);
            }
        }
    }

    /**
     * Called when a tab is shown: an ad tab may now load its ads, and the cast screen shows the news with the news
     * tab (which holds the TV news only while casting) and the live radio with the others.
     */
    private void onTabShown(int position, Fragment fragment) {
        LogUtil.d(TAG, "Tab shown. position=[%d]", position);
        if (fragment instanceof AdFragment) {
            ((AdFragment) fragment).isFocused();
        }

        // updateCurrentView(true) shows the news on the cast screen, false the live radio. When
        // nothing is cast, the TV news fragment is removed from the news tab again.
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            presentationService.updateCurrentView(position == TAB_NEWS);
            // while casting, the news tab holds the TV news that the cast screen shows
            if (fragment instanceof NewsFeedFragment && ((NewsFeedFragment) fragment).newsTvFragment == null) {
                ((NewsFeedFragment) fragment).commitTvFragment();
            }
        } else if (fragment instanceof NewsFeedFragment) {
            ((NewsFeedFragment) fragment).removeTvFragment();
        }
    }

    /**
     * These static updates reach the cast screen only while a presentation runs. Otherwise they
     * are dropped, not kept for later.
     */
    public static void updatePlayIcon(int res) {
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            presentationService.updatePlayIcon(res);
        }
    }

    public static void updateCurrentSongView(String albumArtUrl, String artistAndTitle, String showName) {
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            presentationService.updateSongViews(albumArtUrl, artistAndTitle, showName);
        }
    }

    public static void updateCurrentShowView(String showImageUrl, String showName, String showSummary) {
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            // PresentationService takes the name, the summary, then the image URL, which is not
            // the order of this method's parameters.
            presentationService.updateShowViews(showName, showSummary, showImageUrl);
        }
    }

    public static void updateUpdateScroll(int scrollY) {
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            presentationService.updateScroll(scrollY);
        }
    }

    public static void updateTvNews(List<NewsPageTv> newsPages) {
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            presentationService.updateLandingNews(newsPages);
        }
    }

    public static void updateSelectedNews(NewsPageTv newsPage, List<NewsPageTv> newsPages) {
        PresentationService presentationService = getPresentationService();
        if (presentationService != null) {
            presentationService.updateSelectedNews(newsPage, newsPages);
        }
    }

    /**
     * The running presentation service, or null when nothing is being cast.
     */
    private static PresentationService getPresentationService() {
        // The cast assumes that the running remote display service is a PresentationService. Any
        // other subclass would throw a ClassCastException here.
        return (PresentationService) CastRemoteDisplayLocalService.getInstance();
    }

    /**
     * Only the shown tab is resumed, so a tab that is left is paused (the rewind tab then releases its player).
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        /**
         * The fragment last reported as shown. The pager calls setPrimaryItem repeatedly for the
         * same page, so this limits onTabShown to real tab changes.
         */
        private Object shownFragment;

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions must match TAB_TITLES and TAB_ICONS. Every position after 2 yields the
            // competitions tab.
            switch (position) {
                case 0:
                    return new PlayFragment();
                case TAB_NEWS:
                    return new NewsFeedFragment();
                case 2:
                    return new RewindFragment();
                default:
                    return new CompetitionsFragment();
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The pager's own primary-item handling runs first, and the tab is reported after it.
            super.setPrimaryItem(container, position, object);
            if (object != shownFragment) {
                shownFragment = object;
                onTabShown(position, (Fragment) object);
            }
        }
    }
}
