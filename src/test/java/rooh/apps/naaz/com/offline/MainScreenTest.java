/*
 * Drives QuranActivity under Robolectric to check the surah list, tapping a row, the search bar
 * and SearchHelper, sharing, and the back key. Each test except the SearchHelper one starts a
 * fresh activity through Host.start, which launches it from the launcher intent and waits until
 * its adapter exists. AppPrefs statics and the application's queue of started-service intents are
 * shared by the app and the checks. Lists are measured and laid out by hand before rows are read
 * or clicked, so that their view holders exist.
 */
package rooh.apps.naaz.com.offline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ui.AppPrefs;
import rooh.apps.naaz.com.offline.search.SearchSuggestion;
import rooh.apps.naaz.com.quran.offline.R;
import search.SearchHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so no live activity or old event bus carries
        // into the next test.
        Host.stop();
    }

    /**
     * Returns the view of the row at an adapter position. The measure and the 1080 by 1600 layout
     * make the RecyclerView bind holders for the rows it shows, and
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which fails here
     * with a NullPointerException.
     */
    private static View row(QuranActivity activity, int position) {
        activity.reciterList.measure(0, 0);
        activity.reciterList.layout(0, 0, 1080, 1600);
        return activity.reciterList.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTheListScrolledToTheStoredSurah() {
        new AppPrefs(RuntimeEnvironment.getApplication());
        // The values are stored before Host.start, so surah 60 is already stored when the activity
        // is created.
        AppPrefs.setSurahNumber("60");
        AppPrefs.setDisplayName("Al-Mumtahanah");
        QuranActivity activity = Host.start();

        // One row per surah. Positions count from zero, so row 59 is surah 60, and it must be
        // selected after the list scrolls to it.
        assertEquals(114, activity.adapter.getItemCount());
        assertTrue(row(activity, 59).isSelected());
        assertEquals("Al-Mumtahanah", Host.text(activity, R.id.sura_plaing_name));
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.toolbar_title)).getTypeface());
    }

    @Test
    public void tapOnARowSelectsAndPlaysThatSurah() {
        QuranActivity activity = Host.start();
        // Position 2 is the third row, surah 3. The click must start the player service with that
        // surah's number and name as strings, and store the number.
        row(activity, 2).performClick();
        // Runs the work posted to the main looper before the intent queue and the views are read.
        ShadowLooper.idleMainLooper();

        // Takes the oldest intent recorded by startService and removes it from the shadow's queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("3", started.getStringExtra("SURAH_KEY"));
        assertEquals("Ali 'Imran", started.getStringExtra("DISPLAY_KEY"));
        assertEquals("3", AppPrefs.getSurahNumber());
        assertEquals("Ali 'Imran", Host.text(activity, R.id.sura_plaing_name));
        assertTrue(row(activity, 2).isSelected());
        // Only the tapped row stays selected. Row 0 is checked as one that must not be.
        assertFalse(row(activity, 0).isSelected());
    }

    private static FloatingSearchView openSearch(QuranActivity activity) {
        // fabSetting opens the FloatingSearchView. Idling the looper for 400 ms lets its delayed
        // main-thread work, such as animations, finish before its visibility is read.
        activity.findViewById(R.id.fabSetting).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return activity.searchView;
    }

    private static int suggestionCount(FloatingSearchView searchView) {
        // The first RecyclerView found inside the search view holds the suggestions, and its
        // adapter count is the number shown.
        return Host.find(searchView, RecyclerView.class).get(0).getAdapter().getItemCount();
    }

    @Test
    public void searchShowsMatchesAndPlaysThePickedSurah() {
        QuranActivity activity = Host.start();
        FloatingSearchView searchView = openSearch(activity);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        // An empty query shows three suggestions.
        assertEquals(3, suggestionCount(searchView));

        EditText input = Host.find(searchView, EditText.class).get(0);
        input.setText("yus");
        // The count is read straight after setText, with no idle, so the suggestions must update
        // as the text changes. "yus" leaves one match, and the pick below stores surah 12.
        assertEquals(1, suggestionCount(searchView));
        input.setText("");
        assertEquals(3, suggestionCount(searchView));
        input.setText("yus");
        RecyclerView suggestions = Host.find(searchView, RecyclerView.class).get(0);
        // getChildAt(0) gives null until the list has been laid out.
        suggestions.measure(0, 0);
        suggestions.layout(0, 0, 1080, 1000);
        suggestions.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("12", AppPrefs.getSurahNumber());
        assertEquals(View.GONE, searchView.getVisibility());

        // Reopening keeps the same EditText, so the input found earlier is used again.
        openSearch(activity);
        input.setText("al-kahf");
        // Enter submits the typed text. Lower-case "al-kahf" must resolve to surah 18 and show as
        // Al-Kahf.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("18", AppPrefs.getSurahNumber());
        assertEquals("Al-Kahf", Host.text(activity, R.id.sura_plaing_name));
        assertEquals(View.GONE, searchView.getVisibility());
    }

    @Test
    public void searchHelperMatchesNameOrNumberInAnyCase() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        List<String> found = new ArrayList<>();
        // The callback runs before fetchSuggestions returns, since found is read straight after. A
        // limit of -1 keeps every match, and the match ignores case.
        SearchHelper.fetchSuggestions(context, "AN-N", -1, list -> {
            for (SearchSuggestion s : list) found.add(s.getBody());
        });
        assertEquals(List.of("An-Nisa", "An-Nahl", "An-Nur", "An-Naml", "An-Najm", "An-Naba", "An-Nazi'at", "An-Nasr", "An-Nas"), found);
        found.clear();
        // "11" matches surahs 11, 110 and 111 first, and the limit of 3 cuts off 112 to 114.
        SearchHelper.fetchSuggestions(context, "11", 3, list -> {
            for (SearchSuggestion s : list) found.add(s.getBody());
        });
        assertEquals(List.of("Hud", "An-Nasr", "Al-Masad"), found);
        SearchHelper.fetchSuggestions(context, "xyz", -1, list -> assertTrue(list.isEmpty()));

        List<Integer> picked = new ArrayList<>();
        // searchSurah calls back only on an exact number or a full name in any case. "36" and
        // "ya-sin" each give 36, while the partial "ya" and the out-of-range "115" give nothing.
        SearchHelper.searchSurah(context, "36", picked::add);
        SearchHelper.searchSurah(context, "ya-sin", picked::add);
        SearchHelper.searchSurah(context, "ya", picked::add);
        SearchHelper.searchSurah(context, "115", picked::add);
        assertEquals(List.of(36, 36), picked);
    }

    @Test
    public void shareOpensAChooserWithTheAppLink() {
        QuranActivity activity = Host.start();
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text must end with this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=rooh.apps.naaz.com.quran.offline"));
    }

    @Test
    public void backHidesTheSearchBarElseAsksBeforeExit() {
        QuranActivity activity = Host.start();
        // Whatever dialog is latest after start is kept, so later checks can tell whether back
        // opened a new one.
        Dialog consent = ShadowDialog.getLatestDialog();
        FloatingSearchView searchView = openSearch(activity);
        // With the search bar open, back only hides the bar and opens no dialog.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, searchView.getVisibility());
        assertEquals(consent, ShadowDialog.getLatestDialog());

        // With the bar hidden, back opens an exit AlertDialog. Its negative button closes the
        // dialog and keeps the activity, and its positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(consent, exit);
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
