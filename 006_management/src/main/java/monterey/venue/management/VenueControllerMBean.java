package monterey.venue.management;

import java.util.Map;

import monterey.actor.ActorSpec;
import monterey.actor.ActorState;

/**
 * Management interface for venues.
 */
public interface VenueControllerMBean {

    /** The venue object name format may be used to register beans. */
    String VENUE_OBJECT_NAME = "monterey:type=Venue,id=%s";

    /** Actor request type. */
    String ACTOR_REQUEST_TYPE = "monterey.event.requestActor";

    /**
     * Returns the actor identifiers.
     */
    String[] getActorIds();

    /**
     * Checks for the actor.
     * 
     * @param id
     *            the actor identifier
     * @return true if the actor is present
     */
    boolean hasActor(final String id);

    /**
     * Creates a new actor using an actor factory.
     * 
     * @param actorId
     *            the actor identifier
     * @param factoryClass
     *            the actor factory fully qualified class name
     * @param groupId
     *            the factory group identifier
     * @param artifactId
     *            the factory artifact identifier
     * @param version
     *            the factory version
     * @param properties
     *            the actor properties passed to the factory
     */
    void createActor(final String actorId, final String factoryClass,
            final String groupId, final String artifactId,
            final String version, final Map<String, String> properties);

    /**
     * Creates a new actor from an actor specification.
     * 
     * @param actorId
     *            the actor identifier
     * @param spec
     *            the actor specification
     */
    void createActor(final String actorId, final ActorSpec spec);

    /**
     * Resumes an actor using an actor factory.
     * 
     * @param actorId
     *            the actor identifier
     * @param factoryClass
     *            the actor factory fully qualified class name
     * @param groupId
     *            the factory group identifier
     * @param artifactId
     *            the factory artifact identifier
     * @param version
     *            the factory version
     * @param properties
     *            the actor properties passed to the factory
     * @param state
     *            the saved actor state
     */
    void resumeActor(final String actorId, final String factoryClass,
            final String groupId, final String artifactId, final String version,
            final Map<String, String> properties, final ActorState state);

    /**
     * Resumes an actor from an actor specification.
     * 
     * @param actorId
     *            the actor identifier
     * @param spec
     *            the actor specification
     * @param state
     *            the saved actor state
     */
    void resumeActor(final String actorId, final ActorSpec spec,
            final ActorState state);

}
