// Stand-in for the IntelliJ Platform: BuildNumber (product code and version components), written from the plug-in's call sites.
package com.intellij.openapi.util;

import java.util.Arrays;

public final class BuildNumber implements Comparable<BuildNumber> {
    private final String productCode;
    private final int[] components;

    public BuildNumber(String productCode, int... components) {
        this.productCode = productCode == null ? "" : productCode;
        this.components = components;
    }

    public static BuildNumber fromString(String version) {
        if (version == null || version.isBlank()) return null;
        String code = "";
        String rest = version.trim();
        int dash = rest.indexOf('-');
        if (dash > 0) {
            code = rest.substring(0, dash);
            rest = rest.substring(dash + 1);
        }
        String[] parts = rest.split("\\.");
        int[] comps = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                comps[i] = parts[i].equals("*") || parts[i].equals("SNAPSHOT") ? Integer.MAX_VALUE : Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new BuildNumber(code, comps);
    }

    public String getProductCode() {
        return productCode;
    }

    public int getBaselineVersion() {
        return components.length > 0 ? components[0] : 0;
    }

    public int[] getComponents() {
        return components.clone();
    }

    public String asStringWithoutProductCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) sb.append('.');
            sb.append(components[i] == Integer.MAX_VALUE ? "SNAPSHOT" : String.valueOf(components[i]));
        }
        return sb.toString();
    }

    public String asString() {
        return productCode.isEmpty() ? asStringWithoutProductCode() : productCode + "-" + asStringWithoutProductCode();
    }

    @Override
    public int compareTo(BuildNumber o) {
        for (int i = 0; i < Math.max(components.length, o.components.length); i++) {
            int a = i < components.length ? components[i] : 0;
            int b = i < o.components.length ? o.components[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BuildNumber && productCode.equals(((BuildNumber) o).productCode) && Arrays.equals(components, ((BuildNumber) o).components);
    }

    @Override
    public int hashCode() {
        return productCode.hashCode() * 31 + Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return asString();
    }
}
