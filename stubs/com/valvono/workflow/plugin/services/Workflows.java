package com.valvono.workflow.plugin.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's workflow service: keeps the errors a step records for the run.
 */
public class Workflows {

    public final List<String> errors = new ArrayList<>();

    public void recordError(String message) {
        errors.add(message);
    }
}
