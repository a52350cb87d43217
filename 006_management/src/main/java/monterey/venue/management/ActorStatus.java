/*
 * The two states an ActorController moves between on suspend and resume.
 */
package monterey.venue.management;

public enum ActorStatus {
    RUNNING,
    SUSPENDED
}
