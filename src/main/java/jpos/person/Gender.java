/*
 * Pairs a stored code with a display name, and toString shows the name.
 */
package jpos.person;

public class Gender {
    private String dbValue;
    private String name;

    public Gender(final String dbValue, final String name) {
        this.dbValue = dbValue;
        this.name = name;
    }

    public String getDBValue() {
        return this.dbValue;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality compares only the stored code, so two instances with different names but the
        // same code are equal.
        if (o instanceof Gender) {
            final Gender g = (Gender) o;
            if (dbValue.equals(g.dbValue)) {
                return true;
            }
        }
        return false;
    }
}
