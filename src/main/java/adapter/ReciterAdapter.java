/*
 * Binds each list position to a row_surah row, numbering rows from 1. That number, as text, is
 * compared with selectedKey, which starts from the stored surah number. The state icon reads the
 * activity's playbackControls only at bind time, so it changes only when rows are rebound. Taps
 * are passed back to the activity's selectReciter.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppPrefs;
import model.Reciter;
import rooh.apps.naaz.com.offline.QuranActivity;
import rooh.apps.naaz.com.quran.offline.R;

/**
 * The surah list. The row of selectedKey (a 1-based surah number) is marked with the player's
 * state; a tap on a row selects and plays that surah.
 */
public class ReciterAdapter extends RecyclerView.Adapter<ReciterAdapter.RowHolder> {

    private final QuranActivity activity;
    private List<Reciter> reciters;
    /**
     * Compared as text with the row number, so "2" marks the second row and "02" marks none.
     */
    public String selectedKey;

    public ReciterAdapter(QuranActivity activity, List<Reciter> reciters) {
        this.activity = activity;
        this.reciters = reciters;
        this.selectedKey = AppPrefs.getSurahNumber();
    }

    public void updateData(List<Reciter> reciters) {
        // A null list is replaced by an empty one so getItemCount can call size.
        this.reciters = reciters == null ? new ArrayList<>() : reciters;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_surah, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The number comes from the position, not from the Reciter, so the list must be in surah
        // order: position 0 is surah "1".
        final String number = String.valueOf(position + 1);
        holder.number.setText(number);
        holder.name.setText(reciters.get(position).getName());
        boolean selected = number.equals(selectedKey);
        holder.itemView.setSelected(selected);
        holder.state.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Pause shows only on the selected row while playbackControls exists and reports playing;
        // every other case shows play.
        holder.state.setImageResource(selected && activity.playbackControls != null
                && activity.playbackControls.isPlaying() ? R.drawable.pause : R.drawable.play);
        // Passes the 1-based number, so a tap on position 4 selects surah 5.
        holder.itemView.setOnClickListener(v -> activity.selectReciter(position + 1));
    }

    @Override
    public int getItemCount() {
        return reciters.size();
    }

    /**
     * Finds the three views once for each inflated row, so binding does not search the view tree
     * again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView name;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            number = view.findViewById(R.id.surah_number);
            name = view.findViewById(R.id.surah_name);
            state = view.findViewById(R.id.surah_state);
        }
    }
}
