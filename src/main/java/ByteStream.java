/**
 * A resource held in memory. BitStream.openResource reads the whole resource into data and keeps
 * the read position here; setting data to null releases it.
 */
public class ByteStream {
    public byte[] data;
    // next byte to read
    int position;
}
