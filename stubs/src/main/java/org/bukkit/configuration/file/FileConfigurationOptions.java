// Stand-in for Paper's API, written from ZalviFen's calls: the options of a configuration file.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class FileConfigurationOptions {
    private List<String> header = new ArrayList<>();

    /** The lines written as "# " comments at the top of the file (null for a blank line). */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> lines) {
        header = new ArrayList<>(lines);
        return this;
    }
}
