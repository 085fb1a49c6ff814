// Stand-in for Paper's API, written from ZalviFen's calls: a command with its name.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
