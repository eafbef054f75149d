package gartetec.jdbc.oracle;

/**
 * A LOB locator as the server sends it: the LOB's id (4 bytes), the form of inline content (0 none,
 * 1 UTF-16LE, 2 UTF-16BE, 4 the database charset), its byte length (4 bytes), a byte, then the content.
 */
public class LobLocator {

    final byte[] data;

    public LobLocator(byte[] data) {
        this.data = data;
    }

    int lobId() {
        return ConvertedValue.signedInt(data, 0) + 0x80000000;
    }

    public int getInlineForm() {
        return data[4];
    }

    public int getInlineLength() {
        return ConvertedValue.signedInt(data, 5) + 0x80000000;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Inline content starts one byte after this offset.
     */
    public int getDataOffset() {
        return 9;
    }

    public LobLocator duplicate() {
        return new LobLocator(data.clone());
    }
}
