/*
 * Stand-in support (not part of the host's API): what a user would see, in the order it
 * happens (messages, notifications, forms shown, confirms), for the runner to print and tests
 * to read.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

public final class Screen {

    private static final List<String> LINES = new ArrayList<>();

    private Screen() {
    }

    public static synchronized void log(String line) {
        LINES.add(line);
    }

    /** The lines shown since the last call, and clears them. */
    public static synchronized List<String> take() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    public static synchronized List<String> peek() {
        return new ArrayList<>(LINES);
    }
}
