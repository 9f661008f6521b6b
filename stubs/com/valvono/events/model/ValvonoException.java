package com.valvono.events.model;

/**
 * Stand-in for the host's checked exception that a step or task may throw.
 */
public class ValvonoException extends Exception {
}
