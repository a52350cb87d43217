/*
 * Turns actor references, topic names and venue ids into Qpid address strings by taking the base
 * name from DefaultJmsNaming and wrapping it in one of three formats. In
 * USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH mode, producers address the monterey exchange with the
 * base name as binding key. In the same mode, consumers get a named link bound with a key of the
 * base name plus a subscriber suffix. In every other mode, both sides use a plain amq.topic
 * address that is created on demand, and venue topics use that plain format whatever the mode.
 */
package monterey.venue.jms.qpid;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.jms.spi.DefaultJmsNaming;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

public class QpidJmsNaming extends DefaultJmsNaming
{
    public static final String MONTEREY_EXCHANGE_NAME = "monterey";
    /**
     * %1$s is the base topic name; create: always makes the node on first use, and assert: never
     * skips checking an existing node's properties.
     */
    public static final String ADDRESS_FMT = "'amq.topic'/'%1$s'; { create: always, assert: never }";
    /*
     * We bind all topics to an exchange that is conceptually private to monterey.
     * The binding key is simply the base topic. For the producer exchange simply binding
     * the key is sufficient.
     */
    public static final String PRODUCER_ADDRESS_FMT = "'%1$s'/'%2$s'; { create: never, assert: never, node: { type: topic, x-bindings: [ { exchange: '%1$s', key: '%2$s' } ] } }";
    /*
     * On the consumer side the link is named, and bound, by the topic name with the
     * subscriber suffix appended (%3$s). The link is unreliable and auto-deleted.
     */
    public static final String CONSUMER_ADDRESS_FMT = "'%1$s'/'%2$s'; { create: always, "
            + "assert: never, "
            + "link: { name: '%2$s:%3$s', reliability: unreliable, auto-delete: true }, node: { type: topic, "
            + "x-bindings:[ { exchange: '%1$s', key: '%2$s:%3$s' } ] } }";

    public QpidJmsNaming(final ActorMigrationMode actorMigrationMode, final VenueId venueId)
    {
        super(actorMigrationMode, venueId);
    }

    @Override
    public String toJmsConsumerTopicName(final ActorRef actorRef) throws JMSException
    {
        final String rawName = super.toJmsTopicName(actorRef);
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
        {
            // Example: base name T and suffix S give the address 'monterey'/'T' with link name T:S
            // bound by key T:S, so each subscriber gets its own binding.
            return String.format(CONSUMER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName, toJmsConsumerTopicSuffix(actorRef));
        }
        else
        {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsConsumerTopicName(final String topicName, final String clientId) throws JMSException
    {

        final String rawName = super.toJmsTopicName(topicName);
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
        {
            return String.format(CONSUMER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName, toJmsConsumerTopicSuffix(topicName, clientId));
        }
        else
        {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsTopicName(final ActorRef actorRef) throws JMSException
    {
        final String rawName = super.toJmsTopicName(actorRef);
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
        {
            // Producer addresses use create: never, so this address does not create the monterey
            // node itself.
            return String.format(PRODUCER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName);
        }
        else
        {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsTopicName(final String topicName) throws JMSException
    {
        final String rawName = super.toJmsTopicName(topicName);
        if (actorMigrationMode == ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH)
        {
            return String.format(PRODUCER_ADDRESS_FMT, MONTEREY_EXCHANGE_NAME, rawName);
        }
        else
        {
            return String.format(ADDRESS_FMT, rawName);
        }
    }

    @Override
    public String toJmsTopicName(final VenueId venueId) throws JMSException
    {
        final String rawName = super.toJmsTopicName(venueId);
        // Venue topics skip the migration-mode check and use the plain amq.topic format.
        return String.format(ADDRESS_FMT, rawName);
    }
}
