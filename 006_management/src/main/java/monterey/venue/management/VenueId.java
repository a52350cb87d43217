/*
 * Identifier for a venue. Its string is used in venue topic names and as the broker context's id.
 */
package monterey.venue.management;

public class VenueId extends Identifier {

    private static final long serialVersionUID = 1L;

    public VenueId(String id) {
        super(id);
    }

    public String getId() {
        return value;
    }
}
