package kd.bos.algo;

/**
 * Stand-in for the columns of a data set.
 */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }
}
