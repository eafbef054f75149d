package gartetec.jdbc.db2.data;

import java.sql.SQLException;

import gartetec.db2util.ByteStore;
import gartetec.db2util.CharConverter;
import gartetec.db2util.UtilException;
import gartetec.jdbc.db2.DB2ImplConnection;
import gartetec.jdbc.db2.drda.DataDescriptor;
import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2.drda.DrdaTables;
import gartetec.jdbc.db2.drda.DrdaTransport;
import gartetec.jdbc.db2.drda.SessionContext;
import gartetec.jdbc.db2.drda.datatypes.DrdaDataType;
import gartetec.jdbc.db2base.BaseConnection;
import gartetec.jdbc.db2base.BaseData;
import gartetec.jdbc.db2base.BaseStreamData;

/**
 * Holds a character stream given as two-byte units, high byte first. getLengthFor loads and
 * converts it once; convertAndStore turns the loaded bytes back into a UCS-2 stream.
 */
public class DB2DataUcs2Stream extends BaseStreamData implements DB2Data {
    private static String revision = "$Revision: #1 $";
    private ByteStore outputBuffer = null;
    private DrdaConnection drdaConnection;
    private byte[] byteBuffer = DrdaTables.DEFAULT_BYTES;
    private char[] charBuffer = DrdaTables.DEFAULT_CHARS;
    private int charCount;
    private CharConverter converter;

    public DB2DataUcs2Stream(BaseConnection connection) {
        setConnection(connection);

        drdaConnection = ((DB2ImplConnection) connection.implConnection).drdaConnection;
    }

    public void reset() {
        // A charCount of -1 and a null outputBuffer mark that nothing is loaded, so the next
        // getLengthFor reads the stream again.
        charCount = -1;
        outputBuffer = null;
        converter = null;
    }

    /**
     * Converts the loaded data to UCS-2 and makes it available as the stream.
     * If nothing has been loaded, the stream is reset instead.
     */
    public void convertAndStore() throws SQLException {
        try {
            // Nothing was loaded, so the stream is rewound instead.
            if (outputBuffer == null) {
                stream.reset();
            } else if (converter != null && converter != drdaConnection.defaultConverter)
            {
                // The loaded bytes are decoded with the saved converter and written out again as
                // UCS-2, high byte first. For example, U+00E9 becomes 0x00 0xE9, so the result
                // holds 2 bytes per char.
                ByteStore out = new ByteStore();
                int byteCount = (int) outputBuffer.length();
                // charBuffer is sized to byteCount, which assumes toChars yields no more chars
                // than the bytes it reads.
                if (charBuffer.length < byteCount)
                    charBuffer = new char[byteCount];
                if (byteBuffer.length < byteCount)
                    byteBuffer = new byte[byteCount];

                long pos = 0;
                int n = outputBuffer.read(0, byteBuffer, 0, byteCount);
                n = converter.toChars(byteBuffer, 0, n, charBuffer, 0);
                for (int i = 0; i < n; ++i) {
                    out.writeByte(pos++, (byte) (charBuffer[i] >>> 8)); // high
                                                                        // octet
                    out.writeByte(pos++, (byte) (charBuffer[i] & 0xFF)); // low
                                                                         // octet
                }
                stream = out.getInputStream();
                // reset drops the loaded buffer and converter, so the next getLengthFor starts
                // over from the new stream.
                reset();
            }
        } catch (Exception ex) {
            throw drdaConnection.exceptionFactory.wrap(ex);
        }
    }

    @Override
    public final void setData(int odbcType, Object data) throws SQLException {
        // Clearing first keeps a buffer loaded for the old value from being reused, because
        // getLengthFor only loads when outputBuffer is null.
        reset();
        super.setData(odbcType, data);
    }

    @Override
    public void setBaseData(BaseData baseData) throws SQLException {
        reset();
        super.setBaseData(baseData);
    }

    /**
     * Not supported for this type; always throws.
     * 
     * @param request
     *            the request that has directed this object to get data
     * @param transport
     *            the transport from which to read data
     * @param descriptor
     *            the descriptor to use to get the other required information
     */
    public void readRowData(DrdaRequest request, DrdaTransport transport,
            DataDescriptor descriptor) throws SQLException, UtilException {
        throw DrdaDataType
                .notImplemented("readRowData not yet implemented on DB2DataUCS2InputStream");
    }

    /**
     * Not supported for this type; always throws.
     * 
     * @param request
     *            the request that has directed this object to get data
     * @param transport
     *            the transport from which to read data
     * @param descriptor
     *            the descriptor to use to get the other required information
     */
    public void readParameterData(DrdaRequest request, DrdaTransport transport,
            DataDescriptor descriptor) throws SQLException, UtilException {
        throw DrdaDataType
                .notImplemented("readParameterData not yet implemented on DB2DataUCS2InputStream");
    }

    /**
     * Writes the null indicator, then the stream's characters in the
     * connection's default character set.
     * 
     * @param request
     *            the request that has directed this object to write the data
     * @param context
     *            the context to which to write data
     * @param descriptor
     *            the descriptor to use to write the other required information
     */
    public final void writeParameterData(DrdaRequest request,
            SessionContext context, DataDescriptor descriptor)
            throws SQLException, UtilException {
        if (!DrdaDataType.writeNullIndicator(context, isNull)) {
            int length = getLengthFor(drdaConnection.defaultConverter);
            byte[] bytes = new byte[length];
            outputBuffer.read(0, bytes, 0, length);
            descriptor.dataType.writeBytes(request, context, descriptor, bytes, 0, length);
        }
    }

    /**
     * Returns the length of the loaded data, or -1 if nothing has been loaded.
     * 
     * @return the data length
     */
    public final int getLength() throws SQLException {
        return outputBuffer == null ? -1 : (int) outputBuffer.length();
    }

    /**
     * Loads the stream's data, converted with the given converter, and
     * returns its length in bytes. Data that was already loaded is not read
     * again.
     * 
     * @param converter
     *            the converter to apply to the stream's characters
     * @return the length of the loaded data
     * @exception SQLException
     *                Thrown if reading or converting the data fails
     */
    public final int getLengthFor(CharConverter converter) throws SQLException {
        if (outputBuffer == null) {
            try {
                // need to save it for the convertAndStore call
                this.converter = converter;
                outputBuffer = new ByteStore();

                // A UCS-2 target needs no conversion, so the bytes are copied as they are. The
                // stream is used up by this and is then dropped.
                if (converter == drdaConnection.ucs2Converter) {
                    outputBuffer.writeFrom(0, stream);
                    stream = null;
                    // Two bytes per char, so 10 bytes give 5 chars.
                    charCount = ((int) outputBuffer.length()) >> 1;
                    return (int) outputBuffer.length();
                }

                boolean atEOF = false;
                // Reads in chunks of 8191 chars. The byte buffer gets three bytes per char, the most
                // that converter.toBytes writes for one (UTF-8).
                int charBufLen = 8191;
                if (charBuffer.length < charBufLen) {
                    charBuffer = new char[charBufLen];
                }
                if (byteBuffer.length < 3 * charBufLen) {
                    byteBuffer = new byte[3 * charBufLen];
                }
                long outOffset = 0;

                // read two-byte characters in chunks and convert each chunk
                while (!atEOF) {
                    int index = 0;
                    while (index < charBufLen) {
                        int high = stream.read();
                        if (high == -1) {
                            atEOF = true;
                            break;
                        }
                        // With an odd byte count this reads -1, and (high << 8) | -1 sets all
                        // bits, so the last char becomes 0xFFFF.
                        int low = stream.read();

                        charBuffer[index++] = (char) ((high << 8) | low);
                    }
                    charCount += index;
                    int n = converter.toBytes(charBuffer, 0, index, byteBuffer, 0);
                    // The partial chunk read before the end of the stream is still converted and
                    // written.
                    outputBuffer.write(outOffset, byteBuffer, 0, n);
                    outOffset += n;
                }
                stream = null;
                return (int) outputBuffer.length();
            } catch (Exception ex) {
                throw connection.implConnection.messages.wrap(ex);
            }
        } else {
            // Once data is loaded, the stored length is returned even if a different converter is
            // passed; only reset clears it.
            return ((int) outputBuffer.length());
        }
    }

    /**
     * Checks whether mark is supported for this data type.
     * 
     * @return true if mark is supported for this object
     */
    public final boolean isMarkSupported() {
        // Returns false once getLengthFor has consumed the stream and set it to null.
        return stream != null && stream.markSupported();
    }

    /**
     * Throws an SQLException if the flag is true.
     */
    public void throwIfNull(boolean isNull) throws SQLException {
        if (isNull)
            throw DrdaDataType.createException("UCS2InputStream", "null");
    }

    //-------------------------DataTypes---------------------------------------

    /**
     * Returns true if the type passed in is valid to call setBaseData or
     * setData with.
     * 
     * @param odbcType
     *            a type to check
     * @return true if the type is appropriate for this object
     */
    @Override
    public final boolean isValidType(int odbcType) {
        return odbcType == type || odbcType == 0x11;
    }

}
