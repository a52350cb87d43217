/*
 * Broker context for one venue. It gives the base context the venue's id string and keeps the
 * VenueId so the unsubscribe hook can address the venue's own topic.
 */
package monterey.venue.jms.spi;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Broker context for the venue itself; unsubscribing goes through the venue's
 * topic subscription.
 */
public class VenueBrokerContext extends AbstractBrokerContext {

    private final VenueId venueId;

    public VenueBrokerContext(JmsAdmin admin, Map<BrokerId, ConnectionFactory> brokers, VenueId venueId,
            ActorMigrationMode actorMigrationMode) throws JMSException {
        // venueId must be non-null, or getId throws before the base context is built.
        super(admin, brokers, venueId.getId(), actorMigrationMode);
        this.venueId = venueId;
    }

    @Override
    protected void doUnsubscribe(Session session) throws JMSException {
        // Overrides the base class's hook, using the admin held by the base context.
        admin.unsubscribeToVenueTopic(session, venueId);
    }

}
