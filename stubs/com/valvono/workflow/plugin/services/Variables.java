package com.valvono.workflow.plugin.services;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's variable service: replaces each #{name} it holds a value for.
 */
public class Variables {

    private static final Pattern REFERENCE = Pattern.compile("#\\{([^}]*)}");
    private final Map<String, String> values = new HashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String substitute(String text) {
        return REFERENCE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
    }
}
