package monterey.venue.jms.spi;

import javax.jms.JMSException;

import monterey.actor.ActorRef;
import monterey.venue.management.VenueId;

/**
 * Maps actors, named topics and venues to the names of their JMS topics.
 */
public interface JmsNaming {

    String toJmsTopicName(ActorRef actorRef) throws JMSException;

    String toJmsTopicName(String topicName) throws JMSException;

    String toJmsTopicName(VenueId venueId) throws JMSException;

    String toJmsConsumerTopicName(ActorRef actorRef) throws JMSException;

    String toJmsConsumerTopicName(String topicName, String clientId) throws JMSException;
}
