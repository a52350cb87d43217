package monterey.actor;

/**
 * Marker for the objects that actor factories create; user classes implement it.
 */
public interface Actor {
}
