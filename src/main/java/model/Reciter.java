package model;

/**
 * One surah of the list.
 */
public class Reciter {

    private final String name;

    public Reciter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
