// Stand-in for Paper's API, written from ZalviFen's calls: what drives an objective's scores.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {
    }
}
