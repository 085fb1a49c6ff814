// Stand-in for Paper's API, written from ZalviFen's calls: a configuration in YAML, comments kept, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads and writes YAML through SnakeYAML's node tree so that comments survive a round trip.
 * loadFromString composes nodes, splits the header from the first key's comments and copies keys,
 * values and comments into sections. saveToString builds nodes back from the sections and writes
 * them between the header and footer lines.
 */
public class YamlConfiguration extends FileConfiguration {
    /** The comment lines after the last key, written back at the end. */
    private List<String> footer = List.of();

    /** The file's configuration; empty when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            // A file that cannot be read or parsed gives an empty configuration with nothing
            // logged, unlike Bukkit, which logs the error.
            return new YamlConfiguration();
        }
    }

    /** The reader's configuration; empty when it cannot be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            // Fails silently here, while Bukkit logs the error.
            return new YamlConfiguration();
        }
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setSplitLines(false);
        // List items indented under their key, as in the plugin's own files.
        dumper.setIndicatorIndent(2);
        dumper.setIndentWithIndicator(true);
        Representer representer = new Representer(dumper);
        StringBuilder text = new StringBuilder();
        if (!options().getHeader().isEmpty()) {
            options().getHeader().forEach(line -> text.append(commentLine(line)));
            text.append('\n');
        }
        if (!getKeys(false).isEmpty()) {
            StringWriter body = new StringWriter();
            new Yaml(representer, dumper).serialize(node(this, representer), body);
            text.append(body);
        }
        footer.forEach(line -> text.append(commentLine(line)));
        return text.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        getKeys(false).forEach(key -> set(key, null));
        options().setHeader(List.of());
        footer = List.of();
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        try {
            Node root = new Yaml(loader).compose(new StringReader(contents));
            if (root == null) return;
            if (!(root instanceof MappingNode mapping)) throw new InvalidConfigurationException("The top of the YAML is not a map");
            footer = texts(root.getEndComments());
            if (!mapping.getValue().isEmpty()) {
                // The comment lines above the first key, up to its last blank line, are the header.
                Node first = mapping.getValue().get(0).getKeyNode();
                List<CommentLine> lines = first.getBlockComments() == null ? List.of() : first.getBlockComments();
                int blank = texts(lines).lastIndexOf(null);
                if (blank >= 0) {
                    options().setHeader(texts(lines.subList(0, blank)));
                    first.setBlockComments(new ArrayList<>(lines.subList(blank + 1, lines.size())));
                }
            }
            read(mapping, this, new Values(loader));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    /** Fills the section from a YAML map, with the comments of each key. */
    private static void read(MappingNode mapping, ConfigurationSection section, Values values) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = keyNode instanceof ScalarNode scalar ? scalar.getValue() : String.valueOf(values.of(keyNode));
            Object value = values.of(valueNode);
            if (valueNode instanceof MappingNode child && value instanceof Map<?, ?> map
                    && !map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                read(child, section.createSection(key), values);
            } else {
                section.set(key, value);
            }
            section.setComments(key, texts(keyNode.getBlockComments()));
            // A scalar carries its own inline comment; a map or a list leaves it on the key.
            List<String> inline = texts(keyNode.getInLineComments());
            inline.addAll(texts(valueNode.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    /** The YAML map of a section, with the comments of each key. */
    private static MappingNode node(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? node(child, representer) : representer.represent(plain(value));
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            (valueNode instanceof ScalarNode ? valueNode : keyNode)
                    .setInLineComments(commentLines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** An object that YAML cannot hold as it is becomes its map, with its type under "==". */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(serializable.getClass()));
            serializable.serialize().forEach((key, field) -> map.put(key, plain(field)));
            return map;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::plain).toList();
        }
        return value;
    }

    /** The text after "# " of each comment line; null for a blank line. */
    private static List<String> texts(List<CommentLine> lines) {
        List<String> texts = new ArrayList<>();
        if (lines == null) return texts;
        for (CommentLine line : lines) {
            String text = line.getValue();
            texts.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                    : text.startsWith(" ") ? text.substring(1) : text);
        }
        return texts;
    }

    private static List<CommentLine> commentLines(List<String> texts, CommentType type) {
        List<CommentLine> lines = new ArrayList<>();
        for (String text : texts) {
            lines.add(text == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, text.isEmpty() ? "" : " " + text, type));
        }
        return lines;
    }

    private static String commentLine(String text) {
        return text == null ? "\n" : text.isEmpty() ? "#\n" : "# " + text + "\n";
    }

    /** SnakeYAML's plain values (no Java classes) built from single nodes. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions loader) {
            super(loader);
        }

        Object of(Node node) {
            return constructObject(node);
        }
    }
}
