/*
 * Parses a version string into three integers, major, minor and patch, and compares versions by
 * them.
 */
package org.obredor.atlaskerb.utils;

/**
 * A host version such as "9.4.2" or "10.1.0-m0003": major, minor and patch numbers, each 0 when
 * missing or not a number.
 */
public class Version {

    private final int[] parts = new int[3];

    public Version(String version) {
        // Dots and dashes both split, so "10.1.0-m0003" gives tokens 10, 1, 0 and "m0003", and
        // only the first three are read.
        String[] tokens = version == null ? new String[0] : version.split("[.-]");
        for (int i = 0; i < parts.length && i < tokens.length; i++) {
            try {
                parts[i] = Integer.parseInt(tokens[i]);
            } catch (NumberFormatException e) {
                // The first token that is not a number stops parsing, so "9.x.2" gives 9.0.0, not
                // 9.0.2.
                break;
            }
        }
    }

    public static Version of(String version) {
        return new Version(version);
    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    /**
     * Compares part by part from the major number, so 9.4.2 is lower than 9.10.0 because 4 is less
     * than 10. Equal versions give false.
     */
    public boolean isLowerThan(Version other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                return parts[i] < other.parts[i];
            }
        }
        return false;
    }
}
