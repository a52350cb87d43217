package monterey.venue.management;

import java.io.Serializable;

/**
 * Base of the small value classes that wrap a string; equal by class and value.
 */
public abstract class Identifier implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String value;

    protected Identifier(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && value.equals(((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
