package monterey.venue.management;

/**
 * Identifies a broker by its URL.
 */
public class BrokerId extends Identifier {

    private static final long serialVersionUID = 1L;

    public BrokerId(String url) {
        super(url);
    }

    public String getUrl() {
        return value;
    }
}
