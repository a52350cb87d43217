/*
 * Implements the Karaf shell command venue:actorinfo, which prints one actor's specification and
 * status, and completes actor ids as the user types them. Both paths get the venue's inbound
 * control through getVenueService from CommandSupport. doExecute wraps the actorId argument in a
 * BasicActorRef and prints the spec fields, the configuration and the status. complete fills a
 * StringsCompleter with the known ids that match the typed text and lets it pick the candidates.
 */
package monterey.venue.command;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.osgi.VenueService;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.Completer;
import org.apache.karaf.shell.console.completer.StringsCompleter;

@Command(
        scope="venue",
        name="actorinfo",
        description="Actor information",
        detailedDescription="Retrieve details of a single Actor, specified by Id")
public class ActorInfo extends CommandSupport implements Completer {

    @Argument(
            name="actorId",
            index=0,
            multiValued=false,
            required=true,
            description="Actor Id")
    private String actorId;

    @Override
    protected Object doExecute() throws Exception {
        VenueService service = getVenueService();
        VenueInboundControl controller = service.getInboundControl();
        ActorRef actorRef = new BasicActorRef(actorId);

        // A null spec is the only not-found signal; the status is fetched only after it, so an
        // unknown id prints one line and returns.
        ActorSpec specification = controller.getActorSpec(actorRef);
        if (specification == null) {
            System.out.printf("Actor %s not found\n", actorId);
            return null;
        }
        ActorStatus status = controller.getActorStatus(actorRef);

        System.out.printf("Actor %s Information\n", specification.getDisplayName());
        System.out.println();
        System.out.printf("Id: %s\n", specification.getId());
        System.out.printf("Type: %s\n", specification.getType());
        System.out.printf("Description: %s\n", specification.getDescription());

        System.out.printf("Configuration:\n");
        // The configuration map prints one entry per line as "key = value", e.g. a=1, b=2 gives "a
        // = 1" then "b = 2".
        System.out.printf("%s", Joiner.on("\n").withKeyValueSeparator(" = ").join(specification.getConfiguration()));
        System.out.println();
        System.out.printf("Status: %s\n", status);

        return null;
    }

    @Override
    public int complete(final String buffer, final int cursor, final List<String> candidates) {
        // Delegate string completer
        StringsCompleter delegate = new StringsCompleter();
        try {
            // Fetch our service
            VenueService service = getVenueService();
            VenueInboundControl controller = service.getInboundControl();
            Collection<String> actorIds = controller.getActorIds();
            // The buffer goes after "^" as a regular expression, so only ids that match from their
            // start are added, e.g. "ab" keeps "abc" but not "cab".
            Iterables.addAll(delegate.getStrings(),
                    Iterables.filter(actorIds,
                            Predicates.containsPattern(String.format("^%s", buffer))));

        } catch (Exception e) {
            // Any failure in the lookup or the filtering lands here and leaves the delegate empty,
            // so completion offers nothing.
            LOG.warn("Venue service not found");
        }

        // Now let the delegate do the work
        return delegate.complete(buffer, cursor, candidates);
    }

}
