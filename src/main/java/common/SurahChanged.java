package common;

/**
 * Posted by the player when it moves on by itself (shuffle or the next surah).
 */
public class SurahChanged {

    public final String surahNumber;

    public SurahChanged(String surahNumber) {
        this.surahNumber = surahNumber;
    }
}
