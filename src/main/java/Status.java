/**
 * The last error met while loading or running a race, kept for inspection instead of thrown.
 */
final class Status {
    /**
     * Null until an error is recorded.
     */
    static String lastError;
}
