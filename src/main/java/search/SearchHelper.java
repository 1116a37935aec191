package search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import loader.ReciterLoader;
import model.Reciter;
import rooh.apps.naaz.com.offline.search.SearchSuggestion;

/**
 * Finds surahs by name or number for the search view.
 */
public class SearchHelper {

    private static List<Reciter> surahs;

    public interface SuggestionsCallback {
        void onSuggestions(List<SearchSuggestion> suggestions);
    }

    public interface SurahSelectionCallback {
        void onSurahSelected(int surahNumber);
    }

    public SearchHelper(Context context) {
        surahs = new ReciterLoader(context).loadReciters();
    }

    private static List<Reciter> surahs(Context context) {
        if (surahs == null) {
            new SearchHelper(context);
        }
        return surahs;
    }

    /**
     * The first count surahs.
     */
    public static List<SearchSuggestion> getDefaultSuggestions(Context context, int count) {
        List<SearchSuggestion> suggestions = new ArrayList<>();
        for (Reciter surah : surahs(context).subList(0, count)) {
            suggestions.add(new SearchSuggestion(surah.getName()));
        }
        return suggestions;
    }

    /**
     * The surahs whose name or number contains the query, in any case; a limit of -1 gives all.
     */
    public static void fetchSuggestions(Context context, String query, int limit,
                                        SuggestionsCallback callback) {
        String text = query.trim().toLowerCase(Locale.ROOT);
        List<SearchSuggestion> suggestions = new ArrayList<>();
        List<Reciter> list = surahs(context);
        for (int i = 0; i < list.size() && suggestions.size() != limit; i++) {
            String name = list.get(i).getName();
            if (name.toLowerCase(Locale.ROOT).contains(text) || String.valueOf(i + 1).contains(text)) {
                suggestions.add(new SearchSuggestion(name));
            }
        }
        callback.onSuggestions(suggestions);
    }

    /**
     * Calls back with the number of the surah the query names, by name or number; not at all
     * when it names none.
     */
    public static void searchSurah(Context context, String query, SurahSelectionCallback callback) {
        String text = query.trim();
        List<Reciter> list = surahs(context);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equalsIgnoreCase(text) || String.valueOf(i + 1).equals(text)) {
                callback.onSurahSelected(i + 1);
                return;
            }
        }
    }
}
