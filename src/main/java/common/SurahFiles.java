package common;

import java.util.Locale;

/**
 * Names of the shipped surah audio assets: surah "2" is assets/mp3/002.mp3.
 */
public final class SurahFiles {

    private SurahFiles() {
    }

    public static String getFileName(String surahNumber) {
        return String.format(Locale.US, "%03d", Integer.parseInt(surahNumber));
    }

    public static String getAssetPath(String surahNumber) {
        return "mp3/" + getFileName(surahNumber) + ".mp3";
    }
}
