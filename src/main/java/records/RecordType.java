package records;

/**
 * The advertisement record types (enum values 1..4, see EnumValues), by the type byte that starts each
 * record. The byte values are this project's choice: the files do not give them.
 */
public final class RecordType {
    // DeviceInfo, KeyHash, Status, and one type that carries no record
    private static final int[] CODES = {0x01, 0x02, 0x03, 0x00};

    public static int code(int recordType) {
        return CODES[recordType - 1];
    }
}
