package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a saved filter: rows of field, compare and value, all of which must hold.
 */
public class FilterCondition {

    public List<FilterRow> filterRow = new ArrayList<>();

    public static class FilterRow {
        public String fieldName;
        public String compareType;
        public Object value;
    }
}
