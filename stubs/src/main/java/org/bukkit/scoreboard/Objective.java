// Stand-in for Paper's API, written from ZalviFen's calls: a titled list of scores.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public final class Objective {
    private final String name;
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;
    private final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(String name, Component displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public DisplaySlot getDisplaySlot() { return slot; }
    /**
     * Unlike Paper, which takes the slot from any other objective on the scoreboard, this only
     * sets the field, so two objectives can share one slot.
     */
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat format) { numberFormat = format; }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, Score::new);
    }

    /** The scores by entry. */
    public Map<String, Score> scores() {
        return scores;
    }
}
