package monterey.venue.management;

/**
 * How an actor's subscriptions move with it between venues.
 */
public enum ActorMigrationMode {
    USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH,
    /**
     * This is the default when a broker has no actor.migration.mode property.
     */
    USE_DURABLE_SUBSCRIPTION
}
