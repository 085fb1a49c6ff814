// Stand-in for Paper's API, written from ZalviFen's calls: objectives and their scores.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public final class Scoreboard {
    private final List<Objective> objectives = new ArrayList<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        Objective objective = new Objective(name, displayName);
        objectives.add(objective);
        return objective;
    }

    /** The objective shown in the slot, or null. */
    public Objective getObjective(DisplaySlot slot) {
        for (Objective objective : objectives) {
            if (objective.getDisplaySlot() == slot) return objective;
        }
        return null;
    }

    public void resetScores(String entry) {
        for (Objective objective : objectives) objective.scores().remove(entry);
    }
}
