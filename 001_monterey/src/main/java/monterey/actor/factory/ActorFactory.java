package monterey.actor.factory;

import monterey.actor.Actor;
import monterey.actor.ActorSpec;

/**
 * Makes actors from their specification; a venue is configured with one factory per strategy.
 */
public interface ActorFactory {

    Actor newInstance(ActorSpec specification);

    String getDisplayName();

    String getDescription();

}
