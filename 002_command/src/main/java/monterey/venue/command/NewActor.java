/*
 * Implements a shell command that creates and starts one Actor in the venue. Three required
 * positional arguments give the id, the factory strategy and the type. Any further arguments are
 * parsed as key=value configuration. These are combined into an ActorSpec and passed to the venue.
 * A missing venue or an IllegalArgumentException from parsing or creation is reported as a printed
 * message instead of failing the command.
 */
package monterey.venue.command;

import com.google.common.base.Splitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorSpec;
import monterey.venue.Venue;
import monterey.venue.osgi.VenueService;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;

@Command(
        scope="venue",
        name="newactor",
        description="Create a new Actor",
        detailedDescription="Create and start a new Actor in the Venue")
public class NewActor extends CommandSupport {

    @Argument(name="actorId", index=0, required=true, description="Actor Id")
    private String actorId;

    @Argument(name="strategy", index=1, required=true, description="Actor factory strategy, as configured in monterey.actor-factory.<strategy>")
    private String strategy;

    @Argument(name="type", index=2, required=true, description="Actor type: the class that the factory instantiates")
    private String type;

    @Argument(name="configuration", index=3, multiValued=true, required=false, description="Actor configuration, as key=value")
    private List<String> configuration;

    @Override
    protected Object doExecute() throws Exception {
        VenueService service = getVenueService();
        Venue venue = service.getVenue();
        if (venue == null) {
            System.out.println("No venue configured");
            return null;
        }
        try {
            // Each argument may hold several comma-separated pairs, and a later key overwrites an
            // earlier one. For example, "a=1,b=2" then "a=3" gives {a=3, b=2}. An entry without
            // '=' makes Guava's splitter throw IllegalArgumentException, which the catch below
            // reports.
            Map<String, String> config = new LinkedHashMap<String, String>();
            if (configuration != null) {
                for (String entry : configuration) {
                    config.putAll(Splitter.on(',').withKeyValueSeparator('=').split(entry));
                }
            }
            // The actor id is used both as the key passed to createActor and as the id inside the
            // spec.
            venue.createActor(actorId, new ActorSpec(type, actorId).strategy(strategy).configuration(config));
        } catch (IllegalArgumentException e) {
            System.out.printf("Actor %s not created: %s\n", actorId, e.getMessage());
            return null;
        }
        // Echoes the raw argument list rather than the parsed map, so this shows null when no
        // configuration was given.
        System.out.printf("Created actor %s (type %s, strategy %s, configuration %s)\n", actorId, type, strategy, configuration);
        return null;
    }
}
