// Stand-in for Paper's API, written from ZalviFen's calls: one line of an objective.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public final class Score {
    private final String entry;
    private int score;
    private Component customName;

    Score(String entry) {
        this.entry = entry;
    }

    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
}
