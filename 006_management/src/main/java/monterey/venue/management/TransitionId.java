/*
 * Identifier wrapping a transition's id string. Two TransitionIds with the same string are equal.
 */
package monterey.venue.management;

public class TransitionId extends Identifier {

    private static final long serialVersionUID = 1L;

    public TransitionId(String id) {
        super(id);
    }

    public String getId() {
        return value;
    }
}
