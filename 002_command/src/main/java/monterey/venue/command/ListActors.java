/*
 * Implements a shell command that prints every Actor the venue's inbound control knows about as a
 * fixed-width table. The command fetches the control from the venue service, prints a header, and
 * prints one row per actor ref. It ends with a footer that reports how many refs there were. All
 * rows, dividers and the header share one format string, so the columns line up.
 */
package monterey.venue.command;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.osgi.VenueService;

import org.apache.felix.gogo.commands.Command;

@Command(
        scope="venue",
        name="listactors",
        description="List all Actors",
        detailedDescription="List all the Actors currently deployed in the Venue, with their status")
public class ListActors extends CommandSupport {

    /**
     * Four tab-separated columns, left-justified and padded to at least 10, 20, 10 and 30
     * characters. Longer values are not cut, so they push later columns right.
     */
    public static final String ACTOR_FORMAT = "%-10s\t%-20s\t%-10s\t%-30s\n";

    @Override
    protected Object doExecute() throws Exception {
        VenueService service = getVenueService();
        VenueInboundControl controller = service.getInboundControl();

        printHeader();

        for (ActorRef actorRef : controller.getActorRefs()) {
            ActorSpec spec = controller.getActorSpec(actorRef);
            // With no spec for a ref, a dash-filled placeholder spec that carries only the ref's
            // id is printed. The null status makes the status column show "-" too.
            if (spec == null) {
                printActor(new ActorSpec("-","-").id(actorRef.getId()), null);
            } else {
                ActorStatus status = controller.getActorStatus(actorRef);
                printActor(spec, status);
            }
        }

        printFooter(controller.getActorRefs().size());

        return null;
    }


    private void printHeader() {
        System.out.printf(ACTOR_FORMAT, "Id", "Name", "Status", "Type");
        System.out.printf(ACTOR_FORMAT,
                "----------",
                "--------------------",
                "----------",
                "------------------------------");
    }

    private void printFooter(int count) {
        // The closing divider is drawn only when rows were printed. With no actors the output is
        // just the header and "Total 0 Actors".
        if (count > 0) {
            System.out.printf(ACTOR_FORMAT,
                    "----------",
                    "--------------------",
                    "----------",
                    "------------------------------");
        }
        System.out.printf("Total %d Actors\n", count);
    }

    /**
     * A null status prints as "-".
     */
    private void printActor(ActorSpec spec, ActorStatus status) {
        System.out.printf(ACTOR_FORMAT,
                spec.getId(),
                spec.getDisplayName(),
                status != null ? status.toString() : "-",
                spec.getType());
    }

}
