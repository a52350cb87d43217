package monterey.venue.management;

import monterey.actor.ActorSpec;
import monterey.actor.ActorState;

/**
 * Management interface for actors.
 */
public interface ActorControllerMBean {

    /** The actor object name format may be used to register beans. */
    String ACTOR_OBJECT_NAME = "monterey:type=Actor,venue=%s,id=%s";

    /**
     * Returns the actor identifier.
     */
    String getId();

    /**
     * Returns the actor status.
     */
    String getStatus();

    /**
     * Returns the actor specification.
     */
    ActorSpec getSpecification();

    /**
     * Suspends actor execution.
     */
    ActorState suspend();

    /**
     * Resumes actor execution.
     * 
     * @param state
     *            the saved actor state
     */
    void resume(final ActorState state);

    /**
     * Terminates actor execution.
     * 
     * @param destroy
     *            true to destroy the actor
     */
    void terminate(final boolean destroy);

}
