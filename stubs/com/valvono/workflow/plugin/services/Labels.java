package com.valvono.workflow.plugin.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for the host's label service: the texts of the plug-in's labels.properties, with the
 * arguments, where there are any, filled in by MessageFormat.
 */
public class Labels {

    private final Properties texts = new Properties();

    public Labels() {
        try (InputStream in = Labels.class.getResourceAsStream("/labels.properties")) {
            texts.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getLabel(String key, Object... args) {
        String text = texts.getProperty(key, key);
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
