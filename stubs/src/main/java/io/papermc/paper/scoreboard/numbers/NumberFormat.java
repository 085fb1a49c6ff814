// Stand-in for Paper's API, written from ZalviFen's calls: how a sidebar shows its scores.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    /** No number beside the lines. */
    static NumberFormat blank() {
        return new NumberFormat() { };
    }
}
