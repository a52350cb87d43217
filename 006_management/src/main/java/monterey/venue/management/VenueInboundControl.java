package monterey.venue.management;

import java.util.Collection;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * Read-only view of the actors in a venue.
 */
public interface VenueInboundControl {

    Collection<String> getActorIds();

    Collection<ActorRef> getActorRefs();

    /**
     * Returns the actor's specification, or null when the actor is unknown.
     */
    ActorSpec getActorSpec(ActorRef actorRef);

    ActorStatus getActorStatus(ActorRef actorRef);
}
