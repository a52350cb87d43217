package monterey.actor;

/**
 * Reference to an actor, by its id.
 */
public interface ActorRef {

    String getId();
}
