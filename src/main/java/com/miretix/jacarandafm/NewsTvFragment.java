/*
 * Shows a three-column grid of news stories fetched in the background, and a detail panel for the
 * story a tile opens. onViewCreated binds the views and starts the first fetch. The fetch callback
 * stores the list in newsPages and calls populateNews(false). A tile click calls updateUI, which
 * fills the detail panel and rebuilds a shorter grid through populateNews(true). Scroll offsets,
 * the fetched list and the selected story are passed to MainFragment's static methods.
 */
package com.miretix.jacarandafm;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miretix.jacarandafm.newsfeed.NewsFeedFragment;
import com.miretix.jacarandafm.newsfeed.NewsFeedRequestTv;
import com.miretix.jacarandafm.newsfeed.callback.NewsFeedResponseCallbackTv;
import com.miretix.jacarandafm.newsfeed.model.NewsPageTv;
import com.miretix.jacarandafm.util.TimeUtil;

import java.util.ArrayList;

public class NewsTvFragment extends Fragment {
    LinearLayout linearLayout;
    LinearLayout linearLayoutBoddy;
    TextView newsAuthor;
    TextView newsAuthorTime;
    ScrollView scrollView;
    TextView newsSubTitleTextView;
    TextView newsBodyTextView;
    TextView newsTitleTextView;
    ImageView newsImageView;
    GridLayout newsGridLayout;
    /**
     * Static, so it is shared by every instance; the shown code only ever sets it to true, when a
     * story is opened.
     */
    public static boolean isNewsOn;
    private DisplayMetrics display;
    ImageView backgroundImageView;
    TextView labelNewsText;
    /**
     * Null until the first successful fetch; each success replaces the whole list, and grid
     * building and tile clicks read it.
     */
    ArrayList<NewsPageTv> newsPages;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        display = this.getActivity().getResources().getDisplayMetrics();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View browseFragmentView = inflater.inflate(R.layout.grid_layout, container, false);


        return browseFragmentView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelNewsText = view.findViewById(R.id.label_text);
        newsGridLayout = view.findViewById(R.id.browse_grid_view);
        backgroundImageView = view.findViewById(R.id.background_imageview);
        newsImageView = view.findViewById(R.id.news_image);
        newsTitleTextView = view.findViewById(R.id.news_title);
        newsSubTitleTextView=view.findViewById(R.id.news_sub_title);
        scrollView=view.findViewById(R.id.news_scroll_view);
        newsBodyTextView=view.findViewById(R.id.news_body);
        newsAuthor=view.findViewById(R.id.news_author);
        newsAuthorTime=view.findViewById(R.id.news_author_time);
        linearLayoutBoddy=view.findViewById(R.id.display);
        labelNewsText.setText("Latest");
        // Tiles added later fill each row of three from left to right.
        newsGridLayout.setColumnCount(3);
        // Each change in the detail panel's vertical scroll offset is forwarded to MainFragment.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                MainFragment.updateUpdateScroll(scrollView.getScrollY());
            }
        });

        // -1 means there is no anchor story, so only "limit=20" is sent.
        initiateRefresh(-1,NewsFeedFragment.RefreshType.Initial);

    }

    /**
     * Builds the query from the refresh type and anchor id; for example LoadOlder with id 42 gives
     * "limit=10&before_id=42", LoadLatest with 42 gives "&after_id=42", and Initial with -1 gives
     * "limit=20".
     */
    public void initiateRefresh(int sourceItemID, final NewsFeedFragment.RefreshType refreshType) {

        String restParameters = null;
        if (refreshType == NewsFeedFragment.RefreshType.Initial) {
            restParameters = "limit=20";
        }else if (refreshType == NewsFeedFragment.RefreshType.LoadOlder) {
            restParameters = "limit=10";
        }

        if (sourceItemID != -1) {
            if (refreshType == NewsFeedFragment.RefreshType.LoadLatest) {
                restParameters = "&after_id="+sourceItemID;
            }else if (refreshType == NewsFeedFragment.RefreshType.LoadOlder) {
                restParameters += "&before_id="+sourceItemID;
            }
        }

        NewsFeedRequestTv newsFeedRequestTv = new NewsFeedRequestTv();
        newsFeedRequestTv.performRequestAsync(restParameters, new NewsFeedResponseCallbackTv() {

            @Override
            public void onSuccessful(final ArrayList<NewsPageTv> newsPageTvs) {

                // The callback may arrive off the main thread, and views may only be changed on
                // the UI thread; a fragment that has left its activity shows nothing.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity can go away between posting this
                        // runnable and its running.
                        if (getActivity() == null) return;

                        newsPages=newsPageTvs;

                            MainFragment.updateTvNews(newsPageTvs);

                        // false builds one tile per fetched story.
                        populateNews(false);
                    }
                });
            }

            // On failure the current list and grid stay as they were.
            @Override
            public void onFailed() {
            }
        });

    }



    /**
     * With isUpdate true the grid is cleared and refilled with a few tiles; with false a tile is
     * added for every story, after whatever tiles the grid already holds.
     */
    private void populateNews(boolean isUpdate) {


        if(isUpdate){
            newsGridLayout.removeAllViews();
            newsGridLayout=null;
            newsGridLayout=(GridLayout) getView().findViewById(R.id.browse_grid_view);
            newsGridLayout.setColumnCount(3);
            // With three columns, the loop stops once the grid reaches two rows, or when the
            // stories run out.
            for (int i = 0;i<6;i++) {
                // && binds tighter than ||, so this reads (rows >= 2 and isUpdate) or the index is
                // past the end of the list.
                if(newsGridLayout.getRowCount()>=2&&isUpdate||i>=newsPages.size()){
                    return;
                }
                linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.grid_item, null);

                ImageView newsImage = linearLayout.findViewById(R.id.grid_image_view);
                TextView imageTextView = linearLayout.findViewById(R.id.grid_text_view);
                imageTextView.setTextSize(12);
                TextView imageTextView2 = linearLayout.findViewById(R.id.grid_text_view2);
                imageTextView2.setTextSize(10);

                // The caption reads "<time> by <author>".
                imageTextView2.setText(TimeUtil.getTime(newsPages.get(i).published)+" by "+newsPages.get(i).author);

                // Glide.with(fragment) ties the load to this fragment's lifecycle; error(null)
                // sets no error image.
                Glide
                        .with(NewsTvFragment.this)
                        .load(newsPages.get(i).images.xxxhdpiUrl)
                        .centerCrop()
                        .error(null)
                        .into(newsImage);
                // The tile stores only its index, and the click reads newsPages at click time, so
                // the index refers to whichever list is current then.
                linearLayout.setTag(i);
                imageTextView.setText(newsPages.get(i).title);

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        labelNewsText.setText("See more news");
                        newsImageView.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.news_heading1).setVisibility(View.GONE);
                        isNewsOn=true;

                        updateUI(newsPages.get((Integer)v.getTag()));

                        scrollView.scrollTo(0,0);

                    }
                });
                newsGridLayout.addView(linearLayout);
                // Dims the background once tiles are shown; each tile sets the same value.
                backgroundImageView.setAlpha(0.3f);
            }
        }

        else {

            MainFragment.updateTvNews(newsPages);
            // Each listener captures its own final story object, so the tile stays bound to the
            // story it was built from.
            for (final NewsPageTv newsPage : newsPages) {
                linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.grid_item, null);

                ImageView newsImage = linearLayout.findViewById(R.id.grid_image_view);
                TextView imageTextView = linearLayout.findViewById(R.id.grid_text_view);
                TextView imageTextView2 = linearLayout.findViewById(R.id.grid_text_view2);

                imageTextView2.setText(TimeUtil.getTime(newsPage.published)+" by "+newsPage.author);

                Glide
                        .with(NewsTvFragment.this)
                        .load(newsPage.images.xxxhdpiUrl)
                        .centerCrop()
                        .error(null)
                        .into(newsImage);
                imageTextView.setText(newsPage.title);

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This path makes the details layout visible; update-path tiles only exist
                        // after a story has been opened here.
                        getView().findViewById(R.id.news_details_layout).setVisibility(View.VISIBLE);
                        labelNewsText.setText("See more news");
                        newsImageView.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.news_heading1).setVisibility(View.GONE);
                        isNewsOn = true;

                        updateUI(newsPage);

                        scrollView.scrollTo(0, 0);

                    }
                });
                newsGridLayout.addView(linearLayout);
                backgroundImageView.setAlpha(0.3f);
            }
        }

    }

    /**
     * Fills the detail panel from one story, then rebuilds the grid and applies text sizes.
     * populateNews(true) calls back into this method only on a later click, so there is no loop.
     */
    private void updateUI(NewsPageTv newsPage){


        // MainFragment receives both the selected story and the full current list.
        MainFragment.updateSelectedNews(newsPage,newsPages);

        Glide
                .with(NewsTvFragment.this)
                .load(newsPage.images.largeUrl)
                .centerCrop()
                .error(null)
                .into(newsImageView);

        newsAuthorTime.setText(TimeUtil.getTime(newsPage.published));
        newsAuthor.setText(" by "+newsPage.author);
        newsTitleTextView.setText(newsPage.title);
        newsSubTitleTextView.setText(newsPage.summary);





        // recolour the links in the body and drop their underline
        final Spannable spans = (Spannable)Html.fromHtml(newsPage.htmlBody);
        // Collects every link span in the parsed HTML body.
        final URLSpan[] urlSpans = spans.getSpans (0, spans.length (), URLSpan.class);

        for (URLSpan span: urlSpans) {
            // An extra span over each link's range recolours it and removes the underline while
            // the URLSpan stays, so the link still works.
            spans.setSpan (new UnderlineSpan () {
                @Override
                public void updateDrawState (TextPaint tp) {
                    // getResources() runs at draw time and needs the fragment to be attached.
                    tp.setColor(getResources().getColor(R.color.newsFeedToolbarTextColour));
                    tp.setUnderlineText (false);
                }
            }, spans.getSpanStart(span), spans.getSpanEnd(span), 0);
        }

        newsAuthorTime.setAlpha(0.7f);
        newsAuthor.setAlpha(0.7f);
        newsSubTitleTextView.setAlpha(0.7f);
        newsBodyTextView.setAlpha(0.7f);
        // The body text is set only after its spans have been changed.
        newsBodyTextView.setText(spans);



        // The grid is rebuilt after the selection so it shows the short list under the opened
        // story.
        populateNews(true);


        setFonts();


    }


    /**
     * setTextSize(float) uses scaled pixels, so these sizes follow the user's font scale.
     */
    private void setFonts() {

        newsAuthor.setTextSize(10);
        newsAuthorTime.setTextSize(10);
        newsTitleTextView.setTextSize(14);

        newsSubTitleTextView.setTextSize(12);

        newsBodyTextView.setTextSize(12);


    }


    /**
     * Returns the fragment's own list reference, which is null before the first successful fetch.
     */
    public ArrayList<NewsPageTv> getNewsPageTvs(){
        return  newsPages;
    }

}
