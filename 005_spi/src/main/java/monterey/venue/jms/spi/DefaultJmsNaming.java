package monterey.venue.jms.spi;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.VenueId;

/**
 * Plain topic names under {@code monterey.}; consumers subscribe to the same topic as producers send to.
 */
public class DefaultJmsNaming implements JmsNaming {

    public static final String ACTOR_TOPIC_PREFIX = "monterey.actor.";
    public static final String TOPIC_PREFIX = "monterey.topic.";
    public static final String VENUE_TOPIC_PREFIX = "monterey.venue.";

    protected final ActorMigrationMode actorMigrationMode;

    protected final VenueId venueId;

    public DefaultJmsNaming(ActorMigrationMode actorMigrationMode, VenueId venueId) {
        this.actorMigrationMode = actorMigrationMode;
        this.venueId = venueId;
    }

    @Override
    public String toJmsTopicName(ActorRef actorRef) throws JMSException {
        return ACTOR_TOPIC_PREFIX + actorRef.getId();
    }

    @Override
    public String toJmsTopicName(String topicName) throws JMSException {
        return TOPIC_PREFIX + topicName;
    }

    @Override
    public String toJmsTopicName(VenueId venueId) throws JMSException {
        return VENUE_TOPIC_PREFIX + venueId.getId();
    }

    @Override
    public String toJmsConsumerTopicName(ActorRef actorRef) throws JMSException {
        return toJmsTopicName(actorRef);
    }

    @Override
    public String toJmsConsumerTopicName(String topicName, String clientId) throws JMSException {
        return toJmsTopicName(topicName);
    }

    /**
     * The suffix that tells this venue's subscriber to an actor's topic from another venue's.
     */
    public String toJmsConsumerTopicSuffix(ActorRef actorRef) {
        return venueId.getId();
    }

    /**
     * The suffix that tells a client's subscriber to a named topic from another client's.
     */
    public String toJmsConsumerTopicSuffix(String topicName, String clientId) {
        return clientId;
    }
}
