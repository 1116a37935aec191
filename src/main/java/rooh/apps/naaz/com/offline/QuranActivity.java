/*
 * Main screen: a list of Reciter items, one per surah number, with a floating search bar, shuffle
 * and repeat toggles, playback controls and a banner ad. A loader fills the list; onLoadFinished
 * builds the adapter once and later only swaps its data. selectReciter, reached from search,
 * stores the chosen surah, updates the controls and scrolls the list. Scroll position, surah
 * number, shuffle and repeat live in AppPrefs, so onPause saves the first visible row and onResume
 * restores it. Consent events show the privacy button, and the event registration at the start of
 * onCreate is undone in onDestroy.
 */
package rooh.apps.naaz.com.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.google.android.material.navigation.NavigationView;
import com.resLib.BannerAdLifecycleObserver;

import model.Reciter;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import rooh.apps.naaz.com.offline.mediaplayer.PlaybackControls;
import rooh.apps.naaz.com.offline.search.SearchSuggestion;
import rooh.apps.naaz.com.quran.offline.R;

import adapter.ReciterAdapter;
import loader.ReciterLoader;
import search.SearchHelper;
import dialog.BackPressHandler;
import service.ServiceHelper;

import consent.ConsentGrantedEvent;
import consent.ConsentManager;
import consent.PrivacyEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.ui.AppPrefs;
import util.MediaHelper;
import util.SlideAnimation;
import util.ThemeHelper;

public class QuranActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<List<Reciter>> {

    /**
     * Static visibility flag read through isActivityVisible; true from onCreate and onResume,
     * false after onPause and onDestroy.
     */
    public static boolean isVisible, isInitialized;
    public ReciterAdapter adapter;
    private List<Reciter> reciters;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    public PlaybackControls playbackControls;
    public RecyclerView reciterList;
    boolean isSearchAnimating;
    MediaHelper mediaHelper;
    FastScroller fastScroller;

    private FrameLayout adContainer;
    Animation slideInAnimation;
    FloatingSearchView searchView;
    private View privacyButton;
    private View settingButton;

    /**
     * Tints for the shuffle and repeat icons: white when the mode is on, grey when off.
     */
    public static final int inactiveColor = Color.parseColor("#808080");
    public static final int activeColor = Color.parseColor("#ffffff");

    public static boolean isActivityVisible() {
        return isVisible;
    }

    /**
     * Opens the system share chooser with the app name as subject and the store page address as
     * text; failures are ignored.
     */
    private void shareApp(View v) {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String sharedText = "https://play.google.com/store/apps/details?id=rooh.apps.naaz.com.quran.offline";
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Flips the stored shuffle setting, then shows a toast and recolors the icon to match the new
     * value.
     */
    private void toggleShuffle(View view) {
        boolean shuffle = !AppPrefs.isShuffle();
        AppPrefs.setShuffle(shuffle);
        if (shuffle) {
            Toast.makeText(this, getResources().getString(R.string.shuffle_on),
                    Toast.LENGTH_SHORT).show();
            shuffleButton.setColorFilter(activeColor);
        } else {
            Toast.makeText(this, getResources().getString(R.string.shuffle_off),
                    Toast.LENGTH_SHORT).show();
            shuffleButton.setColorFilter(inactiveColor);
        }
    }

    /**
     * Same pattern as toggleShuffle, for the repeat setting.
     */
    private void toggleRepeat(View view) {
        boolean repeat = !AppPrefs.isRepeat();
        AppPrefs.setRepeat(repeat);
        if (repeat) {
            Toast.makeText(this, getResources().getString(R.string.repeat_on),
                    Toast.LENGTH_SHORT).show();
            repeatButton.setColorFilter(activeColor);
        } else {
            Toast.makeText(this, getResources().getString(R.string.repeat_off),
                    Toast.LENGTH_SHORT).show();
            repeatButton.setColorFilter(inactiveColor);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register for events
        EventBus.getDefault().register(this);

        QuranActivity.isVisible = true;
        QuranActivity.isInitialized = false;
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait; the lint suppression on this method covers this call.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Window features must be requested before setContentView, so this block has to stay above
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.nav_color));
        }

        setContentView(R.layout.app_bar_quran);

        setupEnterTransition();

        setupSettingButton();

        // Loaded once and reused by hideSearch as the slide-out animation.
        slideInAnimation = AnimationUtils.loadAnimation(this, R
                .anim.anim_slide_in_left);

        new SearchHelper(this);
        setupSearch();

        // set banner ad
        adContainer = findViewById(R.id.ad_view_container);
        BannerAdLifecycleObserver.attach(this, adContainer);

        // initialize MediaHelper
        mediaHelper = new MediaHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        final TextView title = findViewById(R.id.toolbar_title);
        // createFromAsset throws if the font file is missing from the assets.
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/carolingia.ttf"));
        setSupportActionBar(toolbar);

        // getSupportActionBar returns non-null only after setSupportActionBar, so this line must
        // follow it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ThemeHelper.apply(getApplicationContext());

        // share app info
        View share = findViewById(R.id.share);
        share.setOnClickListener(v -> shareApp(v));

        // privacy button
        privacyButton = findViewById(R.id.privacyIv);

        shuffleButton = findViewById(R.id.shuffle);
        // The initial tint reflects the stored setting; the click listener keeps it in step
        // afterwards.
        if (AppPrefs.isShuffle())
            shuffleButton.setColorFilter(activeColor);
        else
            shuffleButton.setColorFilter(inactiveColor);
        shuffleButton.setOnClickListener(v -> toggleShuffle(v));

        repeatButton = findViewById(R.id.repeat);
        if (AppPrefs.isRepeat())
            repeatButton.setColorFilter(activeColor);
        else
            repeatButton.setColorFilter(inactiveColor);
        repeatButton.setOnClickListener(view -> toggleRepeat(view));

        reciterList = findViewById(R.id.reciterListView);
        // Kick off loader to retrieve list of reciters
        LoaderManager.getInstance(this).initLoader(0, null, this);
        fastScroller = findViewById(R.id.fastscroll);

        // Runs only when an adapter already exists at this point; on a first creation the adapter
        // is null and onLoadFinished does this setup instead.
        if (adapter != null && reciterList != null) {
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(reciterList.getContext());
            reciterList.setLayoutManager(layoutManager);
            reciterList.setItemAnimator(new DefaultItemAnimator());
            reciterList.setAdapter(adapter);
            fastScroller.setRecyclerView(reciterList);
            scrollToPosition(Integer.parseInt(AppPrefs.getSurahNumber()));
        }


        // Built last, with the stored surah and its shown name.
        playbackControls = new PlaybackControls(this, findViewById(R.id.root_),
                AppPrefs.getSurahNumber(),
                AppPrefs.getDisplayName());
    }

    /**
     * Makes surahNumber, counted from 1, the current surah: stores it, shows the name of the
     * Reciter at index surahNumber − 1 in the playback controls, marks it selected in the adapter,
     * scrolls there and redraws. surahNumber must lie between 1 and the list size, and adapter and
     * playbackControls must already exist.
     */
    public void selectReciter(int surahNumber) {
        final String newSurah = String.valueOf(surahNumber);
        AppPrefs.setSurahNumber(newSurah);
        // The reciters field is only filled here, by loading the list directly the first time it
        // is needed; the loader's result goes to the adapter instead.
        if (reciters == null) {
            // get the list of reciters
            reciters = new ReciterLoader(this)
                    .loadReciters();
        }
        playbackControls.updateSurah(newSurah,
                reciters.get(surahNumber - 1).getName());
        adapter.selectedKey = newSurah;
        // List positions count from 0, so surah 5 sits at position 4.
        scrollToPosition(surahNumber - 1);
        refreshAdapter();
    }

    private void setupEnterTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = (Slide) TransitionInflater.from(this)
                    .inflateTransition(R.transition.activity_explode);
            getWindow().setEnterTransition(slide);
        }
    }

    /**
     * Wires the floating search view: typing fetches suggestions, a search or a suggestion tap
     * picks a surah, focus shows default suggestions and the home button closes the bar.
     */
    private void setupSearch() {
        searchView = findViewById(R.id.floating_search_view);
        searchView
                .setOnQueryChangeListener(new FloatingSearchView
                        .OnQueryChangeListener() {
                    @Override
                    public void onSearchTextChanged(String oldQuery, String newQuery) {
                        // Clearing a non-empty query shows 3 default suggestions; every other
                        // change, empty to empty included, fetches matches for newQuery while the
                        // progress indicator shows.
                        if (!oldQuery.equals("") && newQuery.equals("")) {
                            searchView.swapSuggestions(SearchHelper.getDefaultSuggestions(QuranActivity.this, 3));
                        } else {
                            searchView.showProgress();
                            SearchHelper.fetchSuggestions(QuranActivity.this,
                                    newQuery, -1, new SearchHelper.SuggestionsCallback() {
                                        @Override
                                        public void onSuggestions(List<SearchSuggestion> newSuggestions) {
                                            searchView.swapSuggestions(newSuggestions);
                                            searchView.hideProgress();
                                        }
                                    });
                        }
                    }
                });

        searchView.setOnSearchListener(new FloatingSearchView
                .OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {

                // When the callback reports a surah number, the bar is hidden first and the surah
                // is selected after.
                SearchHelper.searchSurah(QuranActivity.this,
                        currentQuery, new SearchHelper.SurahSelectionCallback() {
                            @Override
                            public void onSurahSelected(int surahNumber) {
                                hideSearch();
                                selectReciter(surahNumber);
                            }
                        });

            }

            @Override
            public void onSuggestionClicked(com.arlib.floatingsearchview.suggestions.model.SearchSuggestion searchSuggestion) {
                SearchHelper.searchSurah(QuranActivity.this,
                        searchSuggestion.getBody(), new SearchHelper.SurahSelectionCallback() {
                            @Override
                            public void onSurahSelected(int surahNumber) {
                                // select reciter and shut down search
                                new Handler().postDelayed(new Runnable() {
                                    // Hiding runs 50 ms later, after selectReciter below has
                                    // already run, whereas a typed search hides the bar at once.
                                    public void run() {
                                        hideSearch();
                                    }
                                }, 50);

                                selectReciter(surahNumber);
                            }
                        });
            }
        });
        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                // Asks for the soft keyboard using the search view's window token.
                imm.showSoftInputFromInputMethod(searchView.getWindowToken(), 0);

                // auto show empty query suggestions
                searchView.swapSuggestions(SearchHelper.getDefaultSuggestions(QuranActivity.this, 3));
            }

            @Override
            public void onFocusCleared() {
                searchView.setSearchBarTitle("");
            }
        });

        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                hideSearch();
            }
        });

        searchView.setOnClearSearchActionListener(new FloatingSearchView.OnClearSearchActionListener() {
            @Override
            public void onClearSearchClicked() {
                // auto show empty query suggestions
                searchView.swapSuggestions(SearchHelper.getDefaultSuggestions(QuranActivity.this, 3));
            }
        });
    }


    private void setupSettingButton() {
        settingButton = findViewById(R.id.fabSetting);
        settingButton.setOnClickListener(view -> showSearchBar(view));
    }


    /**
     * Slides the search bar in over 250 ms at a linear rate; the view becomes visible when the
     * slide starts and takes focus when it ends.
     */
    private void showSearchBar(View view) {
        final Animation an =
                new SlideAnimation(600.0f, 0.0f, 500.0f, 0.0f);

        an.setInterpolator(new LinearInterpolator());
        an.setDuration(250L);

        // Without fill-after, the view returns to its layout position once the animation ends.
        an.setFillAfter(false);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                searchView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchView.setSearchFocused(true);
            }
        });
        searchView.startAnimation(an);
    }

    /**
     * Slides the search bar out, clears focus and query on the next turn of the message loop, and
     * hides the bar once the slide finishes; any exception is swallowed.
     */
    public void hideSearch() {
        try {
            searchView.startAnimation(slideInAnimation);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    searchView.clearSearchFocus();
                    searchView.clearQuery();
                }
            });
            // isSearchAnimating stays true while the slide runs, so onBackPressed does not start a
            // second hide.
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isSearchAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    searchView.setVisibility(View.GONE);
                    isSearchAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception ignore) {

        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible search bar unless it is already sliding out; otherwise an
        // exit dialog is shown.
        if (searchView.getVisibility() == View.VISIBLE && !isSearchAnimating) {
            hideSearch();
            return;
        }
        try {
            new BackPressHandler(this, null).show(this, -1);
        } catch (Exception exception) {
            // If the dialog cannot be shown, falls back to the default back behavior with a custom
            // exit animation.
            super.onBackPressed();
            overridePendingTransition(0, R.anim.activity_exit);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        QuranActivity.isVisible = false;
        try {
            mediaHelper.release();
        } catch (Exception ignore) {
        }
        if (playbackControls != null) {
            playbackControls.unregister();
        }
        // Pairs with the registration at the top of onCreate, so events stop reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // A non-numeric stored surah number makes parseInt throw; the catch swallows it, which
        // also skips the refresh.
        try {
            QuranActivity.isVisible = true;
            // Restores the saved first visible row, then scrolls to the current surah; the later
            // scroll call replaces the earlier one, so the current surah wins.
            if (reciterList.getLayoutManager() != null) {
                // set the last scroll position
                scrollToPosition(AppPrefs.getLastPosition());
            }

            // scroll to current
            scrollToPosition(Integer.parseInt(AppPrefs.getSurahNumber()) - 1);

            refreshAdapter();

        } catch (Exception ignore) {
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the first visible row for onResume, then calls ServiceHelper.stopAll; each step
        // catches its own exceptions, so a failure in the first does not skip the second.
        QuranActivity.isVisible = false;
        try {
            if (reciterList.getLayoutManager() != null) {
                AppPrefs.setLastPosition(((LinearLayoutManager) reciterList.getLayoutManager())
                        .findFirstVisibleItemPosition());
            }
        } catch (Exception ignore) {
        }
        try {
            ServiceHelper.stopAll(this);
        } catch (Exception ignore) {
        }
        super.onPause();
    }


    /**
     * Does nothing while the list is null; a list without a layout manager throws inside the try,
     * and that exception is ignored.
     */
    public void scrollToPosition(int position) {
        try {
            if (reciterList != null) {
                reciterList.getLayoutManager().scrollToPosition(position);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public Loader<List<Reciter>> onCreateLoader(
            int id, Bundle args) {
        // The LoaderManager calls this for loader id 0, started in onCreate; the loader produces
        // the Reciter list.
        return new ReciterLoader(this);
    }

    public void refreshAdapter() {
        // notify adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Reciter>> loader,
                  List<Reciter> data) {
        // pass context and data to the custom adapter
        if (adapter == null) {
            // On the first result, creates the adapter, sets up the list and fast scroller, and
            // scrolls to the stored surah; later results only replace the adapter's data.
            adapter = new ReciterAdapter(QuranActivity.this, data);
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(this);
            reciterList.setLayoutManager(layoutManager);
            reciterList.setItemAnimator(new DefaultItemAnimator());
            reciterList.setAdapter(adapter);
            fastScroller.setRecyclerView(reciterList);
            scrollToPosition(Integer.parseInt(AppPrefs.getSurahNumber()) - 1);
        } else {
            adapter.updateData(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Reciter>> loader) {
        // Loader reset, so we can clear out our existing data.
        adapter.updateData(null);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConsentGranted(ConsentGrantedEvent event) {

        // The event alone is not enough: the privacy button appears only if ConsentManager also
        // reports consent.
        if (ConsentManager.isConsentGiven(this)) {
            showPrivacyButton();
        }
    }

    /**
     * The visibility check makes repeat calls harmless, since the listener is attached only when
     * the button first becomes visible.
     */
    private void showPrivacyButton() {
        if (privacyButton.getVisibility() != View.VISIBLE) {
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(view -> showConsentForm(view));
        }
    }


    private void showConsentForm(View view) {
        ConsentManager.getInstance(QuranActivity.this)
                .showConsentForm(QuranActivity.this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowPrivacyButton(PrivacyEvent event) {
        // A PrivacyEvent can only show the button, never hide it.
        if (event.visible) {
            showPrivacyButton();
        }
    }
}
