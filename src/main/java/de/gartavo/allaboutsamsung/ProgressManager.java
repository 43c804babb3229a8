package de.gartavo.allaboutsamsung;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of the loads that run; the action bar's progress shows while any is left.
 */
public class ProgressManager {

    private static final Set<Integer> loads = new HashSet<Integer>();

    public static synchronized void addLoad(final int id) {
        loads.add(id);
        update();
    }

    public static synchronized void removeLoad(final int id) {
        loads.remove(id);
        update();
    }

    private static void update() {
        if (MainActivity.progressMan != null) {
            MainActivity.progressMan.sendEmptyMessage(loads.isEmpty() ? 0 : 1);
        }
    }
}
