package monterey.actor;

import java.io.Serializable;

/**
 * The state of a suspended actor: the actor object itself, when it is {@link Serializable}.
 */
public class ActorState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Serializable actor;

    public ActorState(Serializable actor) {
        this.actor = actor;
    }

    public Serializable getActor() {
        return actor;
    }
}
