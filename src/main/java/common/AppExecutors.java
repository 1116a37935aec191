package common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread for loading and player work, so tasks run in the order given.
 */
public final class AppExecutors {

    private static final AppExecutors instance = new AppExecutors();

    private final Executor background = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor backgroundExecutor() {
        return background;
    }

    public static void execute(Runnable runnable) {
        instance.background.execute(runnable);
    }
}
