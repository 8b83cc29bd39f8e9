package kd.bos.entity;

/**
 * Stand-in for the platform's entity metadata: here an entity is known by its name alone.
 */
public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
