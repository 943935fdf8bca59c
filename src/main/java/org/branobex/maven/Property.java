package org.branobex.maven;

/**
 * A name and value pair, as in the POM's property items of jvmProperties and jobProperties.
 */
public class Property {

    private String name;
    private String value;

    public Property() {
    }

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Parses "name1=value1,name2=value2". Each entry is split on its first '=', so a value may
     * hold '='; an entry without '=' gets an empty value.
     */
    public static Property[] createArray(String text) {
        String[] entries = text.split(",");
        Property[] properties = new Property[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] pair = entries[i].split("=", 2);
            properties[i] = new Property(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return properties;
    }
}
