/*
 * Holds one actor of a venue together with its reference and specification, exposes it as a
 * management bean, and tracks whether it is running or suspended. Suspending marks it SUSPENDED
 * and hands back its state. Resuming may swap in a restored actor and marks it RUNNING.
 * Terminating passes the removal to the venue.
 */
package monterey.venue;

import java.io.Serializable;

import monterey.actor.Actor;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.ActorState;
import monterey.venue.management.ActorControllerMBean;
import monterey.venue.management.ActorStatus;

/**
 * Management of one actor in a venue.
 */
public class ActorController implements ActorControllerMBean {

    private final Venue venue;
    private final ActorRef actorRef;
    private final ActorSpec specification;
    /**
     * Volatile because resume can replace the actor object, and other threads must see the new
     * one.
     */
    private volatile Actor actor;
    private volatile ActorStatus status = ActorStatus.RUNNING;

    ActorController(Venue venue, ActorRef actorRef, ActorSpec specification, Actor actor) {
        this.venue = venue;
        this.actorRef = actorRef;
        this.specification = specification;
        this.actor = actor;
    }

    @Override
    public String getId() {
        return actorRef.getId();
    }

    @Override
    public String getStatus() {
        return status.name();
    }

    ActorStatus getActorStatus() {
        return status;
    }

    ActorRef getActorRef() {
        return actorRef;
    }

    @Override
    public ActorSpec getSpecification() {
        return specification;
    }

    @Override
    public ActorState suspend() {
        status = ActorStatus.SUSPENDED;
        // Only a Serializable actor is captured. Otherwise the state carries null, and resuming
        // with that state keeps the current actor.
        return new ActorState(actor instanceof Serializable ? (Serializable) actor : null);
    }

    @Override
    public void resume(ActorState state) {
        // A null state, or one whose payload is not an Actor, leaves the current actor in place,
        // but the status still becomes RUNNING.
        if (state != null && state.getActor() instanceof Actor) {
            actor = (Actor) state.getActor();
        }
        status = ActorStatus.RUNNING;
    }

    @Override
    public void terminate(boolean destroy) {
        // The venue does the removal, including any destroying, and is given this controller.
        venue.removeActor(this, destroy);
    }
}
