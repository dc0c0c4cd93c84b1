package jpos.person;

/**
 * Status of a person's email address, held as an int value.
 */
public enum EmailStatus {
    ASSUMED_OK(0), SUSPECT(1), FORCED_OK(2);
    private int status;

    private EmailStatus(final int status) {
        this.status = status;
    }

    /**
     * An int matching no constant falls back to ASSUMED_OK instead of failing, so 7 gives
     * ASSUMED_OK.
     */
    public static EmailStatus getStateFromInt(final int state) {
        for (final EmailStatus e : EmailStatus.values()) {
            if (e.getStatusAsInt() == state) {
                return e;
            }
        }
        return ASSUMED_OK;
    }

    public int getStatusAsInt() {
        return this.status;
    }
}
