package rooh.apps.naaz.com.offline.search;

import android.os.Parcel;

/**
 * One surah as a suggestion of the search view; its body is the surah's name.
 */
public class SearchSuggestion implements com.arlib.floatingsearchview.suggestions.model.SearchSuggestion {

    private final String body;

    public SearchSuggestion(String body) {
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(body);
    }
}
