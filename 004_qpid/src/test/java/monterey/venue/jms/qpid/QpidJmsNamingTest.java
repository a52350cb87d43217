/*
 * Checks the exact address strings QpidJmsNaming builds for actor a1, topic news and venue v1 in
 * each migration mode. The strings are compared whole, so spacing and quoting must match exactly
 * as written.
 */
package monterey.venue.jms.qpid;

import static org.junit.Assert.assertEquals;

import monterey.actor.ActorRef;
import monterey.venue.management.ActorMigrationMode;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

import org.junit.Test;

public class QpidJmsNamingTest {

    private final ActorRef actor = new BasicActorRef("a1");
    private final VenueId venue = new VenueId("v1");

    @Test
    public void atomicSwitchBindsProducersAndNamedConsumerLinksToMontereyExchange() throws Exception {
        // In atomic-switch mode, producer addresses bind to the monterey exchange with the topic
        // name as key, and never create or assert the node.
        QpidJmsNaming naming = new QpidJmsNaming(ActorMigrationMode.USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH, venue);
        assertEquals("'monterey'/'monterey.actor.a1'; { create: never, assert: never, node: { type: topic, "
                + "x-bindings: [ { exchange: 'monterey', key: 'monterey.actor.a1' } ] } }", naming.toJmsTopicName(actor));
        assertEquals("'monterey'/'monterey.topic.news'; { create: never, assert: never, node: { type: topic, "
                + "x-bindings: [ { exchange: 'monterey', key: 'monterey.topic.news' } ] } }", naming.toJmsTopicName("news"));
        // Consumer addresses add an auto-deleted, unreliable link named topic:suffix, and the
        // binding key carries the same suffix. The suffix is the venue id for actors
        // (monterey.actor.a1:v1) and the client id for named topics (monterey.topic.news:c1).
        assertEquals("'monterey'/'monterey.actor.a1'; { create: always, assert: never, "
                + "link: { name: 'monterey.actor.a1:v1', reliability: unreliable, auto-delete: true }, node: { type: topic, "
                + "x-bindings:[ { exchange: 'monterey', key: 'monterey.actor.a1:v1' } ] } }", naming.toJmsConsumerTopicName(actor));
        assertEquals("'monterey'/'monterey.topic.news'; { create: always, assert: never, "
                + "link: { name: 'monterey.topic.news:c1', reliability: unreliable, auto-delete: true }, node: { type: topic, "
                + "x-bindings:[ { exchange: 'monterey', key: 'monterey.topic.news:c1' } ] } }", naming.toJmsConsumerTopicName("news", "c1"));
        // Venue topics stay on amq.topic and are created on demand.
        assertEquals("'amq.topic'/'monterey.venue.v1'; { create: always, assert: never }", naming.toJmsTopicName(venue));
    }

    @Test
    public void durableSubscriptionUsesAmqTopicForEveryName() throws Exception {
        // In durable mode every name is an amq.topic address, and consumers use the same address
        // as producers, with no suffix.
        QpidJmsNaming naming = new QpidJmsNaming(ActorMigrationMode.USE_DURABLE_SUBSCRIPTION, venue);
        String actorAddress = "'amq.topic'/'monterey.actor.a1'; { create: always, assert: never }";
        String topicAddress = "'amq.topic'/'monterey.topic.news'; { create: always, assert: never }";
        assertEquals(actorAddress, naming.toJmsTopicName(actor));
        assertEquals(actorAddress, naming.toJmsConsumerTopicName(actor));
        assertEquals(topicAddress, naming.toJmsTopicName("news"));
        assertEquals(topicAddress, naming.toJmsConsumerTopicName("news", "c1"));
        assertEquals("'amq.topic'/'monterey.venue.v1'; { create: always, assert: never }", naming.toJmsTopicName(venue));
    }
}
