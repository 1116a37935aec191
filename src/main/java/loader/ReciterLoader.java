/*
 * Builds the surah list on a loader thread, turning each name of the string array into one Reciter
 * in array order. loadReciters can also be called directly and synchronously, as SearchHelper
 * does.
 */
package loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import model.Reciter;
import rooh.apps.naaz.com.quran.offline.R;

/**
 * Loads the 114 surahs, in order, from the surah_names resource.
 */
public class ReciterLoader extends AsyncTaskLoader<List<Reciter>> {

    public ReciterLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Forces a load on every start, so the array is read again each time instead of reusing a
        // delivered result.
        forceLoad();
    }

    @Override
    public List<Reciter> loadInBackground() {
        return loadReciters();
    }

    public List<Reciter> loadReciters() {
        List<Reciter> reciters = new ArrayList<>();
        for (String name : getContext().getResources().getStringArray(R.array.surah_names)) {
            reciters.add(new Reciter(name));
        }
        return reciters;
    }
}
