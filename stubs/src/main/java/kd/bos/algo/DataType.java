package kd.bos.algo;

/**
 * Stand-in for the platform's column types.
 */
public enum DataType {
    LongType, StringType, BigDecimalType, BooleanType, DateType
}
