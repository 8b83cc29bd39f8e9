package kd.bos.algo;

/**
 * Stand-in for a data set column.
 */
public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }
}
