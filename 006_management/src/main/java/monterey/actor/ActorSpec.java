/*
 * Serializable, builder-style description of an actor. Type and display name are fixed at
 * construction. Id, strategy and description are set by chained setters that return this, for
 * example new ActorSpec("t", "n").id("a1").strategy("s"). Configuration is copied in and exposed
 * read-only.
 */
package monterey.actor;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Specification of an actor: its type, names, configuration and the actor-factory strategy that makes it.
 */
public class ActorSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String displayName;
    private String id;
    private String strategy;
    private String description;
    /**
     * Starts empty, so getConfiguration returns an empty map rather than null when configuration
     * was never set.
     */
    private HashMap<String, String> configuration = new HashMap<String, String>();

    public ActorSpec(String type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    public ActorSpec id(String id) {
        this.id = id;
        return this;
    }

    public ActorSpec strategy(String strategy) {
        this.strategy = strategy;
        return this;
    }

    public ActorSpec description(String description) {
        this.description = description;
        return this;
    }

    public ActorSpec configuration(Map<String, String> configuration) {
        // The copy keeps later changes to the caller's map out of the spec. A null argument makes
        // the HashMap constructor throw NullPointerException.
        this.configuration = new HashMap<String, String>(configuration);
        return this;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getConfiguration() {
        // Callers cannot change the configuration through this view. It reads the spec's current
        // map.
        return Collections.unmodifiableMap(configuration);
    }

    @Override
    public String toString() {
        // Display name, description and configuration are left out, and unset fields print as
        // "null".
        return String.format("ActorSpec[id=%s, type=%s, strategy=%s]", id, type, strategy);
    }
}
