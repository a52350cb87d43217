/*
 * ActorRef whose id is the wrapped string. Equality and hashing come from Identifier, so they go
 * by class and id.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

public class BasicActorRef extends Identifier implements ActorRef {

    private static final long serialVersionUID = 1L;

    public BasicActorRef(String id) {
        super(id);
    }

    @Override
    public String getId() {
        return value;
    }
}
