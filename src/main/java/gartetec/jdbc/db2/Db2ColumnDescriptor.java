/*
 * Turns the raw descriptor fields of the current row into the attribute values callers receive.
 * The rules depend on the statement's function id, the server platform and version, and connection
 * options. describeField marks a row as new, and the first getAttribute after it recomputes the
 * cached typeName, sqlType, displaySize and scale, which later reads of that row reuse.
 * getAttribute handles early returns and field remaps and gathers chunk and blob heads. It then
 * switches on the function id, and labeled breaks lead to a shared generic, parameter or schema
 * section. A path that ends with retval still null returns the raw field at the possibly remapped
 * fieldID.
 */
package gartetec.jdbc.db2;

import java.sql.SQLException;
import java.sql.Types;

import gartetec.jdbc.db2.drda.DrdaConnection;
import gartetec.jdbc.db2.drda.DrdaRequest;
import gartetec.jdbc.db2base.DescriptorValue;

/**
 * Keeps one flag of its own and otherwise works on state inherited from ColumnDescriptorBase, such
 * as request, statement, implConnection, currentColumn, the cached type fields and the chunk and
 * blob heads.
 */
public class Db2ColumnDescriptor extends ColumnDescriptorBase {
    /**
     * Set by describeField and cleared by the next getAttribute, so the type refresh inside
     * getAttribute runs at most once per described column; further reads reuse the cached values
     * until describeField is called again.
     */
    private boolean needsRefresh;

    /**
     * Hands the request and connection to the base class, then sets the same descriptorMode as the
     * no-argument constructor.
     */
    public Db2ColumnDescriptor(DrdaRequest request, DrdaConnection connection) throws SQLException {
        super(request, connection);
        descriptorMode = 1;
    }

    /**
     * Sets only descriptorMode; no request or connection is passed to the base constructor here.
     */
    public Db2ColumnDescriptor() throws SQLException {
        descriptorMode = 1;
    }

    /**
     * Raises needsRefresh before delegating, so it stays raised even if the base call throws, and
     * the next getAttribute recomputes the type information for the column just described.
     */
    @Override
    public boolean describeField(int currentColumnIndex) throws SQLException {
        needsRefresh = true;
        return super.describeField(currentColumnIndex);
    }

    /**
     * Returns the value for fieldID of the current row; attributePosition 19 and 20 also collect
     * blob and chunk heads. Many branches set retval only under a condition, so an unmatched case
     * reaches the raw-field fallback at the end, while branches that report NULL create an
     * explicit NULL value.
     */
    @Override
    public DescriptorValue getAttribute(int fieldID, int attributePosition) throws SQLException {
        int functionId = statement.functionId;
        // The flag is captured and cleared before any early return, so only the first call after
        // describeField sees shouldRefresh true, whichever branch that call takes.
        boolean shouldRefresh = needsRefresh;
        needsRefresh = false;
        DescriptorValue retval = null;
        // With alternateCatalog, function 1 reports every field above 5 as a NULL string, and
        // function 2 answers fields past the row's width from fixed values instead of reading
        // them.
        if (implConnection.alternateCatalog) {
            if ((functionId == 1) && (fieldID > 5)) {
                retval = statement.connection.newStringValue();
                retval.setNull();
                return retval;
            }
            // descriptorFields.length is the row's field count; with 18 fields, for example,
            // fieldID 19 to 21 give NULL strings, 22 a NULL boolean and 23 an empty string.
            if ((functionId == 2) && (fieldID > request.descriptorFields.length)) {
                switch (fieldID) {
                case 19:
                case 20:
                case 21:
                    retval = statement.connection.newStringValue();
                    retval.setNull();
                    break;
                case 22:
                    retval = statement.connection.newBooleanValue();
                    retval.setNull();
                    break;
                case 23:
                    retval = statement.connection.newStringValue();
                    retval.setString("");
                    break;
                default:
                    break;
                }
                return retval;
            }
        }

        // Rows of fewer than 8 descriptor fields lack field 6. It is reported as 0 and higher
        // fields shift down one; for example fieldID 7 reads raw field 6.
        // shortRow keeps the rules of case 7 on the fields asked for while the raw fields are read
        // shifted.
        int shortRow = 0;
        // Only function 7 is affected, and only fields above 5, so fields 1 to 5 keep their
        // positions; in a 7-field row fieldID 9 becomes 8 in the same way.
        if ((functionId == 7) && (fieldID > 5) && (request.descriptorFields.length < 8)) {
            if (fieldID == 6) {
                retval = statement.connection.newIntValue();
                retval.setInt(0);
                return retval;
            } else {
                fieldID = fieldID - 1;
                shortRow = 1;
            }
        }

        // For function 15 against server version 5.4, fieldID 1 is answered from raw field 2 and
        // fieldID 2 is reported as NULL; the remapped fieldID also drives case 15 and the fallback
        // read.
        if ((functionId == 15) && (implConnection.serverVersionMajor == 5) && (implConnection.serverVersionMinor == 4)) {
            if (fieldID == 1) {
                fieldID = 2;
            } else if (fieldID == 2) {
                retval = statement.connection.newStringValue();
                retval.setNull();
                return retval;
            }
        }
        // Positions 20 and 19 read the raw field up front. When its object is a non-empty
        // ChunkHead or BlobHead, the first one becomes the head and later ones are appended to it,
        // so heads accumulate across calls in arrival order. retval keeps the raw field, so
        // branches below that set nothing return it unchanged.
        if (attributePosition == 20) {
            retval = request.getField(fieldID, currentColumn);
            Object chunkObject = retval.getObject();
            if (chunkObject instanceof ChunkHead) {
                ChunkHead chunkHead = (ChunkHead) chunkObject;

                if (!chunkHead.isEmpty()) //don't add an empty chunkHead
                {
                    if (headChunk == null) {
                        headChunk = chunkHead;
                    } else {
                        headChunk.append(chunkHead);
                    }
                }
            }
        } else if (attributePosition == 19) {
            // Works like position 20 but collects BlobHead objects into headBlob.
            retval = request.getField(fieldID, currentColumn);
            Object blobObject = retval.getObject();
            if (blobObject instanceof BlobHead) {
                BlobHead blobHead = (BlobHead) blobObject;

                if (!blobHead.isEmpty()) //don't add an empty blobHead
                {
                    if (headBlob == null) {
                        headBlob = blobHead;
                    } else {
                        headBlob.append(blobHead);
                    }
                }
            }
        }

        // break resolved ends all handling and goes to the raw-field fallback. break schemaLookup
        // jumps to the field 1 and 2 code after the parameterLookup block. break parameterLookup
        // jumps to the parameter code. A plain break leaves the switch into the generic code right
        // after it.
        resolved:
        {
            schemaLookup:
            {
                parameterLookup:
                {
                    // Function ids without a case reach default and return the raw field.
                    switch (functionId) {
                    case 1:
                        // The name is the base connection's databaseName in upper case, so
                        // "sample" becomes "SAMPLE"; without alternateCatalog field 1 is returned
                        // raw.
                        if (implConnection.alternateCatalog && (fieldID == 1)) {
                            retval = implConnection.baseConnection.newStringValue();
                            retval.setString(implConnection.baseConnection.databaseName.toUpperCase());
                        }
                        // Field 2 is decoded with identifierEncoding rather than the column
                        // encoding and trimmed, so padded names lose their trailing blanks; a NULL
                        // field is left to the raw fallback.
                        if (fieldID == 2) {
                            DescriptorValue value = request.getField(fieldID, currentColumn);
                            if (!value.isNull()) {
                                String s = value.getString(-1, implConnection.identifierEncoding).trim();
                                retval = implConnection.baseConnection.newStringValue();
                                retval.setString(s);
                            }
                        }
                        break resolved;
                    case 2:
                        // Refresh the cached type information
                        if (shouldRefresh) {
                            // displaySize and scale are reset to -1, which later code reads as not
                            // computed; XML and graphic types keep -1 because applyTypeName is not
                            // called for them.
                            this.displaySize = -1;
                            scale = -1;
                            this.typeName = request.getField(6, currentColumn).getString(-1, encoding).trim();
                            // Abbreviated names from raw field 6 are expanded by prefix, for
                            // example "VARBIN..." becomes "VARBINARY" and "LONGVARG..." becomes
                            // "LONG VARGRAPHIC"; names matching none keep their trimmed text.
                            if (this.typeName.indexOf("VARBIN") == 0) {
                                this.typeName = "VARBINARY";
                            } else if (this.typeName.indexOf("VARG") == 0) {
                                this.typeName = "VARGRAPHIC";
                            } else if (this.typeName.indexOf("VARGRAPH") == 0) {
                                this.typeName = "VARGRAPHIC";
                            } else if (this.typeName.indexOf("LONGVARG") == 0) {
                                this.typeName = "LONG VARGRAPHIC";
                            } else if (this.typeName.indexOf("TIMESTMP") == 0) {
                                this.typeName = "TIMESTAMP";
                            }
                            // Bit data is detected differently per platform: on serverPlatform 8
                            // raw field 23 equals 65535; on 3 field 23 holds "B" in any case;
                            // otherwise, when targetPlatform is 8, field 24 equals 0. Marked
                            // character types are renamed with "() FOR BIT DATA".
                            if (implConnection.serverPlatform == 8) {
                                if (request.getField(23, currentColumn).getInt(encoding) == 65535) {
                                    // LONG VARCHAR is tested before VARCHAR, and VARCHAR before
                                    // CHAR, because each shorter name is contained in the longer
                                    // one; "VARCHAR" thus becomes "VARCHAR() FOR BIT DATA" rather
                                    // than the CHAR form, and names without CHAR keep their name.
                                    if (this.typeName.indexOf("LONG VARCHAR") != -1) {
                                        this.typeName = "LONG VARCHAR() FOR BIT DATA";
                                    } else if (this.typeName.indexOf("VARCHAR") != -1) {
                                        this.typeName = "VARCHAR() FOR BIT DATA";
                                    } else if (this.typeName.indexOf("CHAR") != -1) {
                                        this.typeName = "CHAR() FOR BIT DATA";
                                    }
                                }
                            } else if (implConnection.serverPlatform == 3) {
                                if (request.getField(23, currentColumn).getString(-1, encoding).equalsIgnoreCase("B")) {
                                    // Unlike platform 8, the abbreviated "LONGVAR" also counts as
                                    // long here, and a long name is renamed whether or not it
                                    // contains CHAR.
                                    if (this.typeName.indexOf("LONG VARCHAR") == -1 && this.typeName.indexOf("LONGVAR") == -1) {
                                        if (this.typeName.indexOf("VARCHAR") != -1) {
                                            this.typeName = "VARCHAR() FOR BIT DATA";
                                        } else if (this.typeName.indexOf("CHAR") != -1) {
                                            this.typeName = "CHAR() FOR BIT DATA";
                                        }
                                    } else {
                                        this.typeName = "LONG VARCHAR() FOR BIT DATA";
                                    }
                                }
                            } else if (implConnection.targetPlatform == 8
                                    && request.getField(24, currentColumn).getInt(encoding) == 0) {
                                if (this.typeName.indexOf("LONG VARCHAR") == -1 && this.typeName.indexOf("LONGVAR") == -1) {
                                    if (this.typeName.indexOf("VARCHAR") != -1) {
                                        this.typeName = "VARCHAR() FOR BIT DATA";
                                    } else if (this.typeName.indexOf("CHAR") != -1) {
                                        this.typeName = "CHAR() FOR BIT DATA";
                                    }
                                } else {
                                    this.typeName = "LONG VARCHAR() FOR BIT DATA";
                                }
                            }
                            // sqlType follows the normalized name. XML uses the connection's
                            // xmlSqlType. Graphic types map to CHAR, VARCHAR or LONGVARCHAR when
                            // mapsGraphicToChar is set, and to NCHAR, NVARCHAR or LONGNVARCHAR
                            // otherwise. All other names go through applyTypeName, with field 9 as
                            // the timestamp precision.
                            if (this.typeName.indexOf("XML") == 0) {
                                this.sqlType = implConnection.baseConnection.xmlSqlType;
                            } else if (this.typeName.indexOf("GRAPHIC") == 0) {
                                if (statement.connection.options.mapsGraphicToChar()) {
                                    this.sqlType = Types.CHAR;
                                } else {
                                    this.sqlType = Types.NCHAR;
                                }
                            } else if (this.typeName.indexOf("VARGRAPHIC") != 0 && this.typeName.indexOf("VARGRAPH") != 0
                                    && this.typeName.indexOf("VARG") != 0) {
                                if (this.typeName.indexOf("LONG VARGRAPHIC") != 0 && this.typeName.indexOf("LONGVARG") != 0) {
                                    applyTypeName(this.typeName, 9);
                                } else if (statement.connection.options.mapsGraphicToChar()) {
                                    this.sqlType = Types.LONGVARCHAR;
                                } else {
                                    this.sqlType = Types.LONGNVARCHAR;
                                }
                            } else if (statement.connection.options.mapsGraphicToChar()) {
                                this.sqlType = Types.VARCHAR;
                            } else {
                                this.sqlType = Types.NVARCHAR;
                            }
                        }
                        // Fields 1 and 2 follow the same catalog and schema rules as function 1.
                        if (fieldID == 1) {
                            if (implConnection.alternateCatalog && (fieldID == 1)) {
                                retval = implConnection.baseConnection.newStringValue();
                                retval.setString(implConnection.baseConnection.databaseName.toUpperCase());
                            }
                        }
                        if (fieldID == 2) {
                            DescriptorValue value = request.getField(fieldID, currentColumn);
                            if (!value.isNull()) {
                                String s = value.getString(-1, implConnection.identifierEncoding).trim();
                                retval = implConnection.baseConnection.newStringValue();
                                retval.setString(s);
                            }
                        }
                        // Fields 6 and 5 expose the refreshed name and type code rather than the
                        // raw values, so a bit-data VARCHAR reports "VARCHAR() FOR BIT DATA".
                        if (fieldID == 6) {
                            retval = implConnection.baseConnection.newStringValue();
                            retval.setString(this.typeName);
                        }
                        if (fieldID == 5) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(this.sqlType);
                        }
                        // Field 14 is derived again from the name, not from the cached sqlType.
                        // XML and graphic types get the same codes as above, XML through setObject
                        // with a boxed Integer. Other types get raw field 14 only with
                        // alternateCatalog, and 0 otherwise.
                        if (fieldID == 14) {
                            retval = implConnection.baseConnection.newIntValue();
                            if (this.typeName.indexOf("XML") == 0) {
                                retval.setObject(4, new Integer(implConnection.baseConnection.xmlSqlType));
                            } else if (this.typeName.indexOf("GRAPHIC") == 0) {
                                if (statement.connection.options.mapsGraphicToChar()) {
                                    retval.setInt(Types.CHAR);
                                } else {
                                    retval.setInt(Types.NCHAR);
                                }
                            } else if (this.typeName.indexOf("VARGRAPHIC") == 0 || this.typeName.indexOf("VARGRAPH") == 0
                                    || this.typeName.indexOf("VARG") == 0) {
                                if (statement.connection.options.mapsGraphicToChar()) {
                                    retval.setInt(Types.VARCHAR);
                                } else {
                                    retval.setInt(Types.NVARCHAR);
                                }
                            } else if (this.typeName.indexOf("LONG VARGRAPHIC") == 0 || this.typeName.indexOf("LONGVARG") == 0) {
                                if (statement.connection.options.mapsGraphicToChar()) {
                                    retval.setInt(Types.LONGVARCHAR);
                                } else {
                                    retval.setInt(Types.LONGNVARCHAR);
                                }
                            } else {
                                if (implConnection.alternateCatalog) {
                                    retval.setInt(request.getField(fieldID, currentColumn).getInt(encoding));
                                } else {
                                    retval.setInt(0);
                                }
                            }
                        }
                        // Field 7 prefers the displaySize cached by applyTypeName. When that is
                        // -1, later matches overwrite earlier ones: XML gives Integer.MAX_VALUE,
                        // graphic types under alternateCatalog halve the raw value (40 becomes
                        // 20), and on serverPlatform 3 fixed sizes are chosen by name prefix. If
                        // nothing matches, the raw field is returned.
                        if (fieldID == 7) {
                            if (displaySize != -1) {
                                retval = implConnection.baseConnection.newIntValue();
                                retval.setInt(displaySize);
                            } else {
                                if (this.typeName.indexOf("XML") == 0) {
                                    retval = implConnection.baseConnection.newIntValue();
                                    retval.setInt(Integer.MAX_VALUE);
                                }
                                if (implConnection.alternateCatalog
                                        && ((typeName.indexOf("GRAPHIC") == 0) || (typeName.indexOf("VARGRAPHIC") == 0)
                                                || (typeName.indexOf("VARGRAPH") == 0) || (typeName.indexOf("VARG") == 0)
                                                || (typeName.indexOf("LONG VARGRAPHIC") == 0) || (typeName
                                                    .indexOf("LONGVARG") == 0))) {
                                    retval = implConnection.baseConnection.newIntValue();
                                    retval.setInt(request.getField(fieldID, currentColumn).getInt(encoding) / 2);
                                }
                                if (implConnection.serverPlatform == 3) {
                                    if (this.typeName.indexOf("INTEGER") == 0) {
                                        retval = implConnection.baseConnection.newIntValue();
                                        retval.setInt(10);
                                    } else if (this.typeName.indexOf("SMALLINT") == 0) {
                                        retval = implConnection.baseConnection.newIntValue();
                                        retval.setInt(5);
                                    } else if (this.typeName.indexOf("TIME") == 0) {
                                        retval = implConnection.baseConnection.newIntValue();
                                        retval.setInt(8);
                                    } else if (this.typeName.indexOf("DATE") == 0) {
                                        retval = implConnection.baseConnection.newIntValue();
                                        retval.setInt(10);
                                    } else if (this.typeName.indexOf("DOUBLE") == 0) {
                                        retval = implConnection.baseConnection.newIntValue();
                                        retval.setInt(53);
                                    } else if (this.typeName.indexOf("REAL") == 0) {
                                        retval = implConnection.baseConnection.newIntValue();
                                        retval.setInt(24);
                                    }
                                }
                            }
                        }
                        // Field 8 of an XML column reports Integer.MAX_VALUE regardless of the raw
                        // value.
                        if ((fieldID == 8) && (this.typeName.indexOf("XML") == 0)) {
                            retval = statement.connection.newIntValue();
                            retval.setInt(Integer.MAX_VALUE);
                        }
                        // On serverPlatform 3, DOUBLE and REAL report 2 for field 10; other types
                        // keep whatever retval holds so far.
                        if ((fieldID == 10) && (implConnection.serverPlatform == 3)) {
                            if ((this.typeName.indexOf("DOUBLE") == 0) || (this.typeName.indexOf("REAL") == 0)) {
                                retval = implConnection.baseConnection.newIntValue();
                                retval.setInt(2);
                            }
                        }
                        // Like field 7, field 13 halves the raw value for graphic types under
                        // alternateCatalog, so raw 20 gives 10; integer division drops an odd
                        // remainder.
                        if ((fieldID == 13) && implConnection.alternateCatalog) {
                            if ((typeName.indexOf("GRAPHIC") == 0) || (typeName.indexOf("VARGRAPHIC") == 0)
                                    || (typeName.indexOf("VARGRAPH") == 0) || (typeName.indexOf("VARG") == 0)
                                    || (typeName.indexOf("LONG VARGRAPHIC") == 0) || (typeName.indexOf("LONGVARG") == 0)) {
                                retval = statement.connection.newIntValue();
                                retval.setInt(request.getField(fieldID, currentColumn).getInt(encoding) / 2);
                            }
                        }
                        // Field 9 uses the scale cached by applyTypeName. Without it, character,
                        // binary, floating, date and LOB types report NULL and TIME reports 0.
                        // DECIMAL reads raw field 9 unless the name starts with DECFLOAT, and
                        // every other type reads raw field 9.
                        if (fieldID == 9) {
                            retval = statement.connection.newIntValue();
                            if (scale != -1) {
                                retval.setInt(scale);
                            } else {

                                switch (sqlType) {
                                case Types.LONGNVARCHAR:
                                case Types.NCHAR:
                                case Types.NVARCHAR:
                                case Types.LONGVARBINARY:
                                case Types.VARBINARY:
                                case Types.BINARY:
                                case Types.LONGVARCHAR:
                                case Types.CHAR:
                                case Types.FLOAT:
                                case Types.REAL:
                                case Types.DOUBLE:
                                case Types.VARCHAR:
                                case Types.DATE:
                                case Types.BLOB:
                                case Types.CLOB:
                                case Types.SQLXML:
                                case Types.NCLOB:
                                    retval.setNull();
                                    break;
                                case Types.DECIMAL:
                                    if (typeName.indexOf("DECFLOAT") == 0) {
                                        retval.setNull();
                                    } else {
                                        retval.setInt(request.getField(9, currentColumn).getInt(encoding));
                                    }
                                    break;
                                case Types.TIME:
                                    retval.setInt(0);
                                    break;
                                default:
                                    retval.setInt(request.getField(9, currentColumn).getInt(encoding));
                                }
                            }
                        }
                        // On serverPlatform 8, field 11 maps "N" to 0 and "Y" to 1, ignoring case,
                        // and anything else to 2.
                        if (implConnection.serverPlatform == 8) {
                            if (fieldID == 11) {
                                retval = statement.connection.newIntValue();
                                DescriptorValue value = request.getField(fieldID, currentColumn);
                                if (value.getString(-1, encoding).equalsIgnoreCase("N")) {
                                    retval.setInt(0);
                                } else if (value.getString(-1, encoding).equalsIgnoreCase("Y")) {
                                    retval.setInt(1);
                                } else {
                                    retval.setInt(2);
                                }
                            }
                        }
                        // Field 23 always gets a string here. Platform 3 derives it from raw field
                        // 13, where "I" gives YES. targetPlatform 8 derives it from field 23,
                        // where "A" or "D" give YES. Other servers pass YES or NO through with
                        // their original casing and turn anything else into an empty string. The
                        // platform 3 test comes first.
                        if (fieldID == 23) {
                            retval = statement.connection.newStringValue();
                            if (implConnection.serverPlatform == 3) {
                                String autoIncrement = request.getField(13, currentColumn).getString(-1, encoding);
                                if (autoIncrement.equalsIgnoreCase("I")) {
                                    retval.setString("YES");
                                } else {
                                    retval.setString("NO");
                                }
                            } else if (implConnection.targetPlatform == 8) {
                                String autoIncrement = request.getField(23, currentColumn).getString(-1, encoding);
                                if (autoIncrement.equalsIgnoreCase("A") || autoIncrement.equalsIgnoreCase("D")) {
                                    retval.setString("YES");
                                } else {
                                    retval.setString("NO");
                                }
                            } else {
                                String autoIncrement = request.getField(23, currentColumn).getString(-1, encoding);
                                if ((autoIncrement != null) && (autoIncrement.equalsIgnoreCase("YES") || (autoIncrement.equalsIgnoreCase("NO")))) {
                                    retval.setString(autoIncrement);
                                } else {
                                    retval.setString("");
                                }
                            }
                        }
                        break resolved;
                    // Functions 5 and 6 have no handling of their own and go straight to the
                    // schema and parameter sections.
                    case 5:
                        break schemaLookup;
                    case 6:
                        break parameterLookup;
                    case 7:
                        // For function 7 the type name comes from field 4 and the timestamp
                        // precision from field 7; an empty or NULL name is treated as CHAR.
                        if (shouldRefresh) {
                            DescriptorValue name = request.getField(4, currentColumn);
                            this.typeName = name.isNull() ? null : name.getString(-1, encoding).trim();
                            if (this.typeName == null || this.typeName.length() == 0) {
                                this.typeName = "CHAR";
                            }
                            // In short rows the precision sits one field lower, so applyTypeName
                            // reads field 6 instead of 7.
                            applyTypeName(this.typeName, 7 - shortRow);
                        }
                        // Fields 3 and 4 report the cached type code and name, so an empty name
                        // shows as "CHAR".
                        if (fieldID == 3) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(this.sqlType);
                        }
                        if (fieldID == 4) {
                            retval = implConnection.baseConnection.newStringValue();
                            retval.setString(this.typeName);
                        }
                        // Field 5 prefers the cached displaySize, otherwise the raw field, with
                        // NULL read as 0.
                        if (fieldID == 5) {
                            retval = implConnection.baseConnection.newIntValue();
                            if (this.displaySize != -1) {
                                retval.setInt(this.displaySize);
                            } else {
                                DescriptorValue value = request.getField(fieldID, currentColumn);
                                if (value.isNull()) {
                                    retval.setInt(0);
                                } else {
                                    retval.setInt(value.getInt(encoding));
                                }
                            }
                        }
                        // The requested number is fieldID plus shortRow, so this matches a
                        // requested 7 both in full rows (fieldID 7, shortRow 0) and in short rows
                        // (fieldID 6, shortRow 1), where the raw read then uses field 6. The
                        // cached scale wins, and NULL gives 0.
                        if (fieldID + shortRow == 7) {
                            retval = implConnection.baseConnection.newIntValue();
                            if (scale != -1) {
                                retval.setInt(scale);
                            } else {
                                DescriptorValue value = request.getField(fieldID, currentColumn);
                                if (value.isNull()) {
                                    retval.setInt(0);
                                } else {
                                    retval.setInt(value.getInt(encoding));
                                }
                            }
                        }
                        break resolved;
                    case 9:
                    case 14:
                        // Functions 9 and 14 share function 1's catalog and schema rules but
                        // create their values through statement.connection instead of the base
                        // connection.
                        if (implConnection.alternateCatalog && (fieldID == 1)) {
                            retval = statement.connection.newStringValue();
                            retval.setString(implConnection.baseConnection.databaseName.toUpperCase());
                        }
                        if (fieldID == 2) {
                            DescriptorValue value = request.getField(fieldID, currentColumn);
                            if (!value.isNull()) {
                                String s = value.getString(-1, implConnection.identifierEncoding).trim();
                                retval = statement.connection.newStringValue();
                                retval.setString(s);
                            }
                        }
                        break resolved;
                    case 10: {
                        // Only fields 2, 4, 6 and 8 are decoded here, and the plain break sends
                        // other fields to the generic section; a NULL in one of those four skips
                        // to the raw fallback.
                        if ((fieldID != 2) && (fieldID != 4) && (fieldID != 6) && (fieldID != 8)) {
                            break;
                        }
                        DescriptorValue value = request.getField(fieldID, currentColumn);
                        if (!value.isNull()) {
                            String s = value.getString(-1, implConnection.identifierEncoding).trim();
                            retval = statement.connection.newStringValue();
                            retval.setString(s);
                        }
                        break resolved;
                    }
                    // Functions 11 and 12 use only the generic section.
                    case 11:
                    case 12:
                        break;
                    case 13: {
                        // Fields other than 2, 5 and 13 are returned raw; those three become
                        // trimmed identifier strings when not NULL.
                        if ((fieldID != 2) && (fieldID != 5) && (fieldID != 13)) {
                            break resolved;
                        }
                        DescriptorValue value = request.getField(fieldID, currentColumn);
                        if (!value.isNull()) {
                            String s = value.getString(-1, implConnection.identifierEncoding).trim();
                            retval = statement.connection.newStringValue();
                            retval.setString(s);
                        }
                        break resolved;
                    }
                    case 15: {
                        // After the 5.4 remap above, fieldID 1 here may actually read raw field 2.
                        if ((fieldID != 1) && (fieldID != 2)) {
                            break resolved;
                        }
                        DescriptorValue value = request.getField(fieldID, currentColumn);
                        if (!value.isNull()) {
                            String s = value.getString(-1, implConnection.identifierEncoding).trim();
                            retval = statement.connection.newStringValue();
                            retval.setString(s);
                        }
                        break resolved;
                    }
                    // Field 7 is reported as NULL whenever it holds a value, and a NULL field 7
                    // falls back to its raw value. Fields 2, 4, 5 and 6 become trimmed identifier
                    // strings when not NULL. Because && binds tighter than ||, the exit test reads
                    // "not one of those four, or NULL".
                    case 16: {
                        DescriptorValue value = request.getField(fieldID, currentColumn);
                        if ((fieldID == 7) && !value.isNull()) {
                            retval = statement.connection.newStringValue();
                            retval.setNull();
                        }
                        if ((fieldID != 2) && (fieldID != 4) && (fieldID != 5) && (fieldID != 6) || value.isNull()) {
                            break resolved;
                        }
                        String s = value.getString(-1, implConnection.identifierEncoding).trim();
                        retval = statement.connection.newStringValue();
                        retval.setString(s);
                        break resolved;
                    }
                    // Field 5 becomes 2 for "T" and 1 for any other string; other fields use the
                    // schema section.
                    case 23:
                        if (fieldID == 5) {
                            String s = request.getField(fieldID, currentColumn).getString(-1, implConnection.identifierEncoding);
                            retval = statement.connection.newIntValue();
                            if (s.equalsIgnoreCase("T")) {
                                retval.setInt(2);
                                break resolved;
                            }
                            retval.setInt(1);
                            break resolved;
                        }
                        break schemaLookup;
                    // The name comes from raw field 7, with field 10 as the timestamp precision,
                    // the same fields the parameter section uses.
                    case 24:
                        if (shouldRefresh) {
                            this.typeName = request.getField(7, currentColumn).getString(-1, encoding).trim();
                            applyTypeName(this.typeName, 10);
                        }
                        // On serverPlatform 3 an empty field 4 is reported as "RETURN_TYPE"; a
                        // non-empty one goes through the parameter section's trimming.
                        if ((fieldID == 4) && (implConnection.serverPlatform == 3)) {
                            if (request.getField(fieldID, currentColumn).getString(-1, encoding).length() == 0) {
                                retval = statement.connection.newStringValue();
                                retval.setString("RETURN_TYPE");
                                break resolved;
                            }
                            break parameterLookup;
                        }
                        // Letter codes P, C and R, compared ignoring case, become 1, 4 and 5; on
                        // serverPlatform 8 an R becomes 4 unless raw field 18 is "T".
                        // procedureColumnType records the chosen code, except for R on other
                        // platforms, where it keeps its previous value. Other letters leave retval
                        // unchanged and fall back to raw.
                        if (fieldID == 5) {
                            String s = request.getField(fieldID, currentColumn).getString(-1, implConnection.identifierEncoding).trim();
                            if (s.equalsIgnoreCase("P")) {
                                retval = statement.connection.newIntValue();
                                retval.setInt(1);
                                procedureColumnType = 1;
                                break resolved;
                            }
                            if (s.equalsIgnoreCase("C")) {
                                retval = statement.connection.newIntValue();
                                retval.setInt(4);
                                procedureColumnType = 4;
                                break resolved;
                            }
                            if (s.equalsIgnoreCase("R")) {
                                retval = statement.connection.newIntValue();
                                if (implConnection.serverPlatform == 8) {
                                    if (request.getField(18, currentColumn).getString(-1, encoding).equalsIgnoreCase("T")) {
                                        retval.setInt(5);
                                        procedureColumnType = 5;
                                    } else {
                                        retval.setInt(4);
                                        procedureColumnType = 4;
                                    }
                                } else {
                                    retval.setInt(5);
                                }
                            }
                            break resolved;
                        }
                        // On serverPlatform 8, field 15 is 0 when field 4 reads exactly
                        // "RETURN_TYPE". When procedureColumnType is 5, it is raw field 15 minus
                        // raw field 19, so 4 minus 1 gives 3. procedureColumnType comes from the
                        // most recent field 5 read, so field 5 must be read first for the offset
                        // to reflect this row.
                        if ((fieldID == 15) && (implConnection.serverPlatform == 8)) {
                            if (request.getField(4, currentColumn).getString(-1, encoding).compareTo("RETURN_TYPE") == 0) {
                                retval = statement.connection.newIntValue();
                                retval.setInt(0);
                                break resolved;
                            }
                            if (procedureColumnType == 5) {
                                int offset = request.getField(19, currentColumn).getInt(encoding);
                                retval = statement.connection.newIntValue();
                                retval.setInt(request.getField(fieldID, currentColumn).getInt(encoding) - offset);
                            }
                        }
                        break parameterLookup;
                    default:
                        break resolved;
                    }
                    // Reached from functions 11 and 12, and from function 10 for the remaining fields
                    DescriptorValue value = request.getField(fieldID, currentColumn);
                    // Fields 1 and 5 substitute the upper-cased database name when NULL; fields 2,
                    // 3 and 6 become trimmed identifier strings when present.
                    if (((fieldID == 1) || (fieldID == 5)) && value.isNull()) {
                        retval = statement.connection.newStringValue();
                        retval.setString(statement.baseConnection.databaseName.toUpperCase());
                    }
                    if (((fieldID == 2) || (fieldID == 6) || (fieldID == 3)) && !value.isNull()) {
                        String s = value.getString(-1, implConnection.identifierEncoding).trim();
                        retval = statement.connection.newStringValue();
                        retval.setString(s);
                    }
                    // NULL fields 10 and 11 default to 3, and a NULL field 14 defaults to 7.
                    if (((fieldID == 10) || (fieldID == 11)) && value.isNull()) {
                        retval = statement.connection.newIntValue();
                        retval.setInt(3);
                    }
                    if ((fieldID == 14) && value.isNull()) {
                        retval = statement.connection.newIntValue();
                        retval.setInt(7);
                    }
                    // By precedence the test reads: not alternateCatalog, or keyRulesFromCatalog
                    // with function 12, or function 10. Letters are compared case-sensitively: "C"
                    // gives 0, "R" 1, "N" 2, and "A" or anything else 3. The result overwrites any
                    // value set above.
                    if ((fieldID == 11) && (implConnection.serverPlatform == 8)
                            && (!implConnection.alternateCatalog || implConnection.keyRulesFromCatalog && functionId == 12
                                    || functionId == 10)) {
                        retval = statement.connection.newIntValue();
                        if (value.getString(-1, encoding).equals("A")) {
                            retval.setInt(3);
                        } else if (value.getString(-1, encoding).equals("C")) {
                            retval.setInt(0);
                        } else if (value.getString(-1, encoding).equals("N")) {
                            retval.setInt(2);
                        } else if (value.getString(-1, encoding).equals("R")) {
                            retval.setInt(1);
                        } else {
                            retval.setInt(3);
                        }
                    }
                    break resolved;
                }
                // Reached from functions 6 and 24
                if (shouldRefresh) {
                    this.typeName = request.getField(7, currentColumn).getString(-1, encoding).trim();
                    applyTypeName(this.typeName, 10);
                }
                // When omitsParameterCatalog holds, field 1 returns a NULL string at once,
                // bypassing the fallback; otherwise it is returned raw.
                if ((fieldID == 1) && implConnection.omitsParameterCatalog()) {
                    DescriptorValue value = statement.connection.newStringValue();
                    value.setNull();
                    return value;
                }
                if (fieldID == 2) {
                    DescriptorValue value = request.getField(fieldID, currentColumn);
                    if (!value.isNull()) {
                        String s = value.getString(-1, implConnection.identifierEncoding).trim();
                        retval = statement.connection.newStringValue();
                        retval.setString(s);
                    }
                }
                // Fields 4 and 7 are decoded with identifierEncoding and trimmed like field 2;
                // field 6 then reports the cached sqlType.
                if ((fieldID == 4) || (fieldID == 7)) {
                    DescriptorValue value = request.getField(fieldID, currentColumn);
                    if (!value.isNull()) {
                        String s = value.getString(-1, implConnection.identifierEncoding).trim();
                        retval = statement.connection.newStringValue();
                        retval.setString(s);
                    }
                }
                if (fieldID == 6) {
                    retval = implConnection.baseConnection.newIntValue();
                    retval.setInt(this.sqlType);
                }
                // Fields 8 and 9 use displaySize when applyTypeName set it; otherwise
                // serverPlatform 3 substitutes fixed sizes by name prefix, and other servers
                // return the raw field.
                if ((fieldID == 8) || (fieldID == 9)) {
                    if (this.displaySize != -1) {
                        retval = implConnection.baseConnection.newIntValue();
                        retval.setInt(this.displaySize);
                        break resolved;
                    }
                    if (implConnection.serverPlatform == 3) {
                        if (this.typeName.indexOf("INTEGER") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(10);
                        } else if (this.typeName.indexOf("SMALLINT") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(5);
                        } else if (this.typeName.indexOf("TIME") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(8);
                        } else if (this.typeName.indexOf("DATE") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(10);
                        } else if (this.typeName.indexOf("TIMESTAMP") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(26);
                        } else if (this.typeName.indexOf("DOUBLE") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(53);
                        } else if (this.typeName.indexOf("REAL") == 0) {
                            retval = implConnection.baseConnection.newIntValue();
                            retval.setInt(24);
                        }
                    }
                }
                // On serverPlatform 3, DOUBLE and REAL report 2 for field 11, as function 2 does
                // for field 10.
                if ((fieldID == 11) && (implConnection.serverPlatform == 3)
                        && ((this.typeName.indexOf("DOUBLE") == 0) || (this.typeName.indexOf("REAL") == 0))) {
                    retval = implConnection.baseConnection.newIntValue();
                    retval.setInt(2);
                }
                // Field 10 gives the cached scale, otherwise the raw field.
                if ((fieldID == 10) && (scale != -1)) {
                    retval = implConnection.baseConnection.newIntValue();
                    retval.setInt(scale);
                }
                // On serverPlatform 8, field 5 maps "IN" to 1, "INOUT" to 2 and "OUT" to 4,
                // ignoring case, and anything else to 0.
                if ((implConnection.serverPlatform == 8) && (fieldID == 5)) {
                    retval = statement.connection.newIntValue();
                    DescriptorValue value = request.getField(fieldID, currentColumn);
                    if (value.getString(-1, encoding).equalsIgnoreCase("IN")) {
                        retval.setInt(1);
                    } else if (value.getString(-1, encoding).equalsIgnoreCase("INOUT")) {
                        retval.setInt(2);
                    } else if (value.getString(-1, encoding).equalsIgnoreCase("OUT")) {
                        retval.setInt(4);
                    } else {
                        retval.setInt(0);
                    }
                }
                // On serverPlatform 8, field 12 maps NO to 0 and YES to 1, ignoring case, and any
                // other text to 2.
                if ((implConnection.serverPlatform == 8) && (fieldID == 12)) {
                    retval = statement.connection.newIntValue();
                    DescriptorValue value = request.getField(fieldID, currentColumn);
                    if (value.getString(-1, encoding).equalsIgnoreCase("NO")) {
                        retval.setInt(0);
                    } else if (value.getString(-1, encoding).equalsIgnoreCase("YES")) {
                        retval.setInt(1);
                    } else {
                        retval.setInt(2);
                    }
                }
                // A null or empty string in field 14 is reported as a NULL string; any other text
                // falls back to the raw field.
                if (fieldID == 14) {
                    String s = request.getField(fieldID, currentColumn).getString(-1, encoding);
                    if (s == null) {
                        retval = statement.connection.newStringValue();
                        retval.setNull();
                    } else if (s.length() == 0) {
                        retval = statement.connection.newStringValue();
                        retval.setNull();
                    }
                }
                break resolved;
            }
            // Reached from function 5, and from function 23 for fields other than 5
            if ((fieldID == 1) && implConnection.omitsCatalog()) {
                retval = statement.connection.newStringValue();
                retval.setNull();
            }
            if (fieldID == 2) {
                DescriptorValue value = request.getField(fieldID, currentColumn);
                if (!value.isNull()) {
                    String s = value.getString(-1, implConnection.identifierEncoding).trim();
                    retval = statement.connection.newStringValue();
                    retval.setString(s);
                }
            }
        }
        // Any path that gets here without a value returns the raw field for the possibly remapped
        // fieldID. This covers unknown function ids, unmatched fields and NULL identifiers;
        // positions 19 and 20 already hold that value in retval.
        if (retval == null) {
            retval = request.getField(fieldID, currentColumn);
        }
        return retval;
    }

    /**
     * Derives sqlType, displaySize and scale from a type name, reading the precision from
     * scaleField for timestamp types. Callers pass this.typeName: the prefix tests read name, but
     * the comparisons after them read this.typeName.
     */
    final void applyTypeName(String name, int scaleField) throws SQLException {
        // Both caches are reset, so a type that does not set them, such as one mapped by
        // typeMapper, reports -1 rather than values left from an earlier column.
        this.displaySize = -1;
        scale = -1;
        // Abbreviated timestamp names are rewritten into this.typeName before the equality tests,
        // so later fields report the expanded name.
        if (name.indexOf("TIMESTMP") == 0) {
            this.typeName = "TIMESTAMP";
        } else if (name.indexOf("TIMESTZ") == 0) {
            this.typeName = "TIMESTAMP WITH TIME ZONE";
        }

        if (this.typeName.equals("TIMESTAMP")) {
            // Only platforms other than 8 at major version 10 or later have their precision read
            // from scaleField; all others get a fixed TIMESTAMP with width 26 and scale 6.
            if ((implConnection.serverPlatform != 8) && (implConnection.serverVersionMajor >= 10)) {
                int sqlDescScale = request.getField(scaleField, currentColumn).getInt(encoding);
                // A precision p of up to 9 keeps TIMESTAMP, with width 19 for p 0 and 20 + p
                // otherwise, so p 6 gives 26 and scale 6. Above 9 the column is reported as
                // VARCHAR with scale 0; p 12, for example, gives width 32.
                if (sqlDescScale <= 9) {
                    this.sqlType = Types.TIMESTAMP;
                    if (sqlDescScale == 0) {
                        this.displaySize = 19;
                    } else {
                        this.displaySize = 20 + sqlDescScale;
                    }
                    scale = sqlDescScale;
                } else {
                    this.sqlType = Types.VARCHAR;
                    this.displaySize = 20 + sqlDescScale;
                    scale = 0;
                }
            } else {
                this.sqlType = Types.TIMESTAMP;
                this.displaySize = 26;
                scale = 6;
            }
        } else if (this.typeName.equals("TIMESTAMP WITH TIME ZONE")) {
            // Map DB2 TIMESTAMP WITH TIME ZONE to JDBC TIMESTAMP if it is allowed.
            int sqlDescScale = request.getField(scaleField, currentColumn).getInt(encoding);
            // The cast requires statement.connection to be a DB2ImplConnection. With
            // mapTimestampTzToTimestamp and p up to 9, the result is TIMESTAMP with scale p;
            // otherwise it is VARCHAR with scale 0. Both use width 25 for p 0 and 26 + p
            // otherwise, so p 6 gives 32.
            if (((DB2ImplConnection) statement.connection).mapTimestampTzToTimestamp && sqlDescScale <= 9) {
                this.sqlType = Types.TIMESTAMP;
                if (sqlDescScale == 0) {
                    this.displaySize = 25;
                } else {
                    this.displaySize = 26 + sqlDescScale;
                }
                scale = sqlDescScale;
            } else {
                this.sqlType = Types.VARCHAR;
                if (sqlDescScale == 0) {
                    this.displaySize = 25;
                } else {
                    this.displaySize = 26 + sqlDescScale;
                }
                scale = 0;
            }
        } else {
            // All other names take sqlType from the request's typeMapper, with displaySize and
            // scale left at -1.
            this.sqlType = request.typeMapper.sqlTypeFor(this.typeName);
        }
    }
}
