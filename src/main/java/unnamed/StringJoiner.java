package unnamed;

public final class StringJoiner {

    private StringJoiner() {
    }

    /** The parts in order with the separator between them, e.g. "Wifi, Water". */
    public static String join(Iterable<? extends CharSequence> parts, String separator) {
        return String.join(separator, parts);
    }
}
