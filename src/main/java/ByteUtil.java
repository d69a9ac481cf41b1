/*
 * Stores byte arrays in RecordStore records and converts between ints, shorts and big-endian
 * bytes. saveRecord and loadRecord map a group and slot to a record id with the same formula, so a
 * save and a load with equal arguments reach the same record. saveRecord first fills an empty
 * store with copies of the data so that the id it writes exists. encrypt and decrypt are a pair:
 * encrypt puts the four bytes of seed in front and adds a repeating key to each byte, and decrypt
 * drops those four bytes and subtracts the key. truncateString shortens text by byte count.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class ByteUtil
{
    /**
     * Written through intToBytes as the first four bytes of every encrypt result; decrypt skips
     * those bytes without reading them.
     */
    public static int seed = 100;
    
    public static void saveRecord(String storeName, int group, int slot, byte[] data, int offset, int length)
    {
        // Record ids start at 1; grouped slots take four records per group
        int recordId = 1;
        // Example: group 2, slot 3 gives 1 + 8 + 2 = 11; group 2 with slot -1 gives 3; group -1
        // gives 1 whatever the slot.
        if (group == -1)
            recordId = 1;
        else if (slot == -1)
            recordId = 1 + group;
        else
            recordId = 1 + group * 4 + (slot - 1);
        
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // A new store has no records, and setRecord needs the id to exist, so the store is
            // first filled with copies of data: 12 records cover groups 0 to 2 with slots 1 to 4,
            // and 3 records cover groups 0 to 2 without slots.
            if (rs.getNumRecords() <= 0)
            {
                if (group != -1)
                {
                    if (slot != -1)
                    {
                        for (int i = 0; i < 12; i++)
                            rs.addRecord(data, offset, length);
                    }
                    else
                    {
                        for (int j = 0; j < 3; j++)
                            rs.addRecord(data, offset, length);
                    }
                }
                else
                {
                    rs.addRecord(data, offset, length);
                }
            }
            // Runs on new and existing stores alike; an id past the records present makes
            // setRecord throw, which lands in the catch and leaves nothing written.
            rs.setRecord(recordId, data, offset, length);
            rs.closeRecordStore();
            // rs is cleared only after a successful close; if any earlier call throws, the catch
            // still holds the open store and closes it.
            rs = null;
        }
        catch (Exception e)
        {
            System.out.println("WWWWWWWWWWWWWWWWWWWW");
            closeQuietly(rs);
        }
    }
    
    /**
     * Returns a copy of the record chosen by the same group and slot mapping as saveRecord, or
     * null when the store is missing (it is opened without create, so the open throws), when it
     * holds no records, or when any step fails.
     */
    public static byte[] loadRecord(String storeName, int group, int slot)
    {
        byte[] data = null;
        int recordId = 1;
        if (group == -1)
            recordId = 1;
        else if (slot == -1)
            recordId = 1 + group;
        else
            recordId = 1 + group * 4 + (slot - 1);
        
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() > 0)
            {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(rs.getRecord(recordId));
                DataInputStream dataStream = new DataInputStream(byteStream);
                // For a ByteArrayInputStream, available() is the count of unread bytes, here the
                // whole record, so data gets the full record.
                data = new byte[dataStream.available()];
                dataStream.read(data, 0, data.length);
                dataStream.close();
                dataStream = null;
            }
            rs.closeRecordStore();
            rs = null;
        }
        catch (Exception e)
        {
            System.out.println("RRRRRRRRRRRRRRRRRRRR");
            closeQuietly(rs);
        }
        return data;
    }
    
    /** Closes a store that a failed read or write left open; rs is null when the open itself failed. */
    private static void closeQuietly(RecordStore rs)
    {
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Maps a signed byte to 0 to 255: -1 becomes 255, -128 becomes 128, and non-negative values
     * are unchanged.
     */
    public static int toUnsigned(byte value)
    {
        if (value < 0)
            return value + 256;
        return value;
    }
    
    /**
     * Copies all of src into dest starting at offset; dest needs offset + src.length bytes or
     * arraycopy throws.
     */
    public static void copyInto(byte[] dest, int offset, byte[] src)
    {
        System.arraycopy(src, 0, dest, offset, src.length);
    }
    
    /**
     * Big-endian: bytes 0xFF, 0xFE combine to 0xFFFE, which the cast turns into -2;
     * readUnsignedShort returns 65534 for the same bytes.
     */
    public static short readShort(byte[] data, int offset)
    {
        return (short)((0xFF & data[0 + offset]) << 8 | (0xFF & data[1 + offset]));
    }
    
    /**
     * Most significant byte first, the layout readInt expects; 0x01020304 is stored as 1, 2, 3, 4.
     */
    public static void writeInt(byte[] data, int offset, int value)
    {
        data[0 + offset] = (byte)(value >> 24);
        data[1 + offset] = (byte)(value >> 16);
        data[2 + offset] = (byte)(value >> 8);
        data[3 + offset] = (byte)value;
    }
    
    /**
     * Stores only the low 16 bits of value; 0x12345 writes 0x23 then 0x45.
     */
    public static void writeShort(byte[] data, int offset, int value)
    {
        data[0 + offset] = (byte)(value >> 8);
        data[1 + offset] = (byte)value;
    }
    
    public static int readInt(byte[] data, int offset)
    {
        // Each byte is masked with 0xFF before shifting so the sign of a negative byte cannot
        // spill into the higher bits.
        return ((0xFF & data[0 + offset]) << 24 | (0xFF & data[1 + offset]) << 16 | (0xFF & data[2 + offset]) << 8 | (0xFF & data[3 + offset]));
    }
    
    public static int readUnsignedShort(byte[] data, int offset)
    {
        return (0xFF & data[0 + offset]) << 8 | (0xFF & data[1 + offset]);
    }
    
    /**
     * Same big-endian layout as writeInt, in a new four-byte array; each byte cast keeps only the
     * low eight bits, so the sign carried into the top byte's shift has no effect.
     */
    public static byte[] intToBytes(int value)
    {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)((value & 0xFF));
        bytes[2] = (byte)((value & 0xFF00) >> 8);
        bytes[1] = (byte)((value & 0xFF0000) >> 16);
        bytes[0] = (byte)((value & 0xFF000000) >> 24);
        return bytes;
    }
    
    public static byte[] encryptString(String source)
    {
        // Encodes with the platform default charset before encrypting.
        return encrypt(source.getBytes());
    }
    
    // Prefixes the seed as four bytes, then shifts each byte by the repeating key
    public static byte[] encrypt(byte[] source)
    {
        int i = 0;
        int n;
        byte[] key = "SDeactuare".getBytes();
        int length = key.length;
        byte[] target = new byte[source.length + 4];
        System.arraycopy(intToBytes(seed), 0, target, 0, 4);
        do
        {
            if (i >= source.length)
            {
                break;
            }
            // Byte i of source pairs with key byte i % length. Since bytes are signed, n runs from
            // -256 to 254, and byteValue keeps the low eight bits, so either branch stores (key +
            // source) mod 256. Example: key byte 100 plus source byte 50 is 150, stored as -106.
            n = key[i % length] + source[i];
            if (n > 255)
            {
                target[i + 4] = new Integer(n - 256).byteValue();
            }
            else
            {
                target[i + 4] = new Integer(n).byteValue();
            }
            ++i;
        }
        while (true);
        return target;
    }
    
    public static byte[] decryptString(String source)
    {
        return decrypt(source.getBytes());
    }
    
    // Skips the four-byte prefix and reverses the key shift
    public static byte[] decrypt(byte[] source)
    {
        int i = 0;
        int n;
        byte[] key = "SDeactuare".getBytes();
        int length = key.length;
        // source must hold at least four bytes; fewer gives a negative array size and throws.
        byte[] target = new byte[source.length - 4];
        do
        {
            if (i >= target.length)
            {
                break;
            }
            // Reverses encrypt: stored -106 minus key byte 100 is -206, which is below 0, so
            // adding 256 gives back 50.
            n = source[i + 4] - key[i % length];
            if (n < 0)
            {
                target[i] = new Integer(n + 256).byteValue();
            }
            else
            {
                target[i] = new Integer(n).byteValue();
            }
            ++i;
        }
        while (true);
        return target;
    }
    
    /**
     * Repeated multiplication: an exponent of 0 or less returns 1, results past the int range
     * wrap, and power(3, 4) is 81.
     */
    public static int power(int base, int exponent)
    {
        int i = 0;
        int result = 1;
        for (i = 0; i < exponent; ++i)
            result *= base;
        return result;
    }
    
    // Cuts to at most maxBytes bytes without splitting a double-byte character
    public static String truncateString(String text, int maxBytes)
    {
        // Bytes outside 32 to 126 are treated as halves of two-byte characters. charCount ends up
        // as the length of the run of such bytes that ends at maxBytes - 1. An odd run means the
        // last byte kept is the first half of a character, so the cut moves back one byte.
        byte[] bytes = text.getBytes();
        int index = 0;
        int charCount = 0;
        // A maxBytes larger than the byte count returns the whole text; a maxBytes of zero or less
        // skips the loop and gives an empty string.
        if (maxBytes > bytes.length)
            return new String(bytes);
        for (; index < maxBytes; ++index)
        {
            if (bytes[index] >= 32 && bytes[index] <= 126)
                charCount = 0;
            else
                ++charCount;
        }
        int cut;
        // Example: two ASCII letters then a two-byte character with maxBytes 3 gives a run of 1,
        // which is odd, so cut is 2 and only the letters remain.
        if (charCount % 2 == 1)
            cut = index - 1;
        else
            cut = index;
        byte[] result = new byte[cut];
        System.arraycopy(bytes, 0, result, 0, cut);
        return new String(result);
    }
}
