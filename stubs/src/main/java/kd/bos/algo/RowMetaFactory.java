package kd.bos.algo;

/**
 * Stand-in for the platform's row meta factory; types may be left out (null).
 */
public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], null == types ? null : types[i]);
        }
        return new RowMeta(fields);
    }
}
