/*
 * Wires a broker context to one actor: the constructor passes the actor's id to the superclass
 * with the admin, broker factories and migration mode, and unsubscribing hands the actor itself to
 * the admin's actor-topic call.
 */
package monterey.venue.jms.spi;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;

/**
 * Broker context for a single actor; unsubscribing goes through the actor's
 * topic subscription.
 * 
 */
public class ActorBrokerContext extends AbstractBrokerContext {

    private final ActorRef actorRef;

    public ActorBrokerContext(JmsAdmin admin, Map<BrokerId, ConnectionFactory> brokers, ActorRef actorRef,
            ActorMigrationMode actorMigrationMode) throws JMSException {
        // actorRef must not be null, because its id is read here before the field is set.
        super(admin, brokers, actorRef.getId(), actorMigrationMode);
        this.actorRef = actorRef;
    }

    @Override
    protected void doUnsubscribe(Session session) throws JMSException {
        admin.unsubscribeToActorTopic(session, actorRef);
    }

}
