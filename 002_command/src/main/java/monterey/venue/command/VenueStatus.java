/*
 * Prints a short summary of the venue: whether it runs, its id, name, type, broker and how many
 * actors are deployed. Name and actor count come from the venue only when the service has one.
 * Status reads RUNNING only when a venue exists and reports itself started.
 */
package monterey.venue.command;

import com.google.common.base.Strings;

import monterey.venue.Venue;
import monterey.venue.osgi.VenueService;

import org.apache.felix.gogo.commands.Command;

@Command(
        scope="venue",
        name="status",
        description="Venue status",
        detailedDescription="Display the current Venue status and other details")
public class VenueStatus extends CommandSupport {

    private Venue venue;
    private String displayName;
    private int actors;

    @Override
    protected Object doExecute() throws Exception {
        VenueService service = getVenueService();
        venue = service.getVenue();
        if (venue != null) {
            displayName = venue.getDisplayName();
            actors = venue.getActorRefs().size();
        }

        System.out.printf("Venue Status\n");
        System.out.println();
        System.out.printf("Status: %s\n",(venue != null && venue.isStarted()? "RUNNING" : "NOT STARTED"));
        // nullToEmpty prints unset values as blank text instead of "null".
        System.out.printf("Id: %s\n", Strings.nullToEmpty(service.getVenueId()));
        System.out.printf("Name: %s\n", Strings.nullToEmpty(displayName));
        System.out.printf("Type: %s\n", Strings.nullToEmpty(service.getVenueType()));
        System.out.printf("Broker: %s\n", Strings.nullToEmpty(service.getBrokerType()));
        System.out.printf("Actors deployed: %d\n", actors);
        return null;
    }
}
