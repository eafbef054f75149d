/*
 * Implements the JDBC CallableStatement contract on top of BaseStatement, serving positional and
 * named parameters from the shared params list. Registration stores typed output entries under
 * kind 2. Reads go through getParameter, which prefers those out entries and, when a value is not
 * yet set, loads the context and drains pending results before returning. Each getter records the
 * entry's null flag in lastWasNull, which wasNull then reports. Named setters converge on
 * setParameterInternal, which validates the type, applies any DECIMAL or NUMERIC scale and marks
 * params dirty when a name's SQL type changes. All of this runs under the statement lock.
 */
package gartetec.jdbc.oraclebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Callable statement for this driver. Almost every accessor holds the statement lock and starts
 * with the same guard: state 4, a connection without an implementation, or a ServerInfo in mode 1
 * raises 6009. Named-parameter methods also require supportsNamedParameters() from the connection
 * metadata, or they raise 6003.
 */
public class OracleCallableStatement extends BaseStatement implements CallableStatement {
    private static String footprint = "$Revision: #3 $";
    /**
     * Written by each getter once its parameter lookup and type check have passed, and returned by
     * wasNull. Getters write it while holding lock, so a getter and a wasNull call on another
     * thread never interleave.
     */
    boolean lastWasNull;

    /**
     * initialize must be called before any other method, because every guard dereferences
     * connection.
     */
    public OracleCallableStatement() {
    }

    /**
     * Runs initialize at once, so a statement built this way is ready for use as soon as the
     * constructor returns; the no-argument form leaves that step to the caller.
     */
    public OracleCallableStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        this.initialize(connection, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Hands the SQL text, result set type and concurrency to the base class through its
     * seven-argument initialize, supplying false and two nulls for the remaining base arguments.
     */
    public void initialize(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        super.initialize(connection, sql, resultSetType, resultSetConcurrency, false, null, null);
        // Starts with no recorded NULL, so wasNull is false until a getter runs.
        this.lastWasNull = false;
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Refuses with 6092 while the parameter list reports a pending batch. Only otherwise does
        // the base batch run.
        if (this.params.hasPendingBatch()) {
            throw this.errors.error(6092);
        } else {
            // This override takes no lock of its own; once the pending-batch test passes, the
            // result array comes straight from the base implementation.
            return super.executeBatch();
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        // An explicit clear marks the list cleared before the base class clears it. resetState
        // marks it not cleared, so the list can tell the two paths apart.
        synchronized(this.lock) {
            this.params.markCleared(true);
            // The base clear runs after markCleared, so the list already carries the cleared flag
            // while the base class empties it.
            super.clearParameters();
        }
    }

    /**
     * Declared final, so every reset of this statement, including one reached through a subclass,
     * marks the list not cleared before the base reset runs.
     */
    @Override
    final void resetState() throws SQLException {
        this.params.markCleared(false);
        super.resetState();
    }

    /**
     * The conversion receives the entry's own SQL type and this statement, so the array follows
     * the type given at registration or by the last bind for this index.
     */
    public Array getArray(int i) throws SQLException {
        synchronized(this.lock) {
            // The null test on implementation must stay ahead of the cast: with short-circuit
            // evaluation, a missing implementation raises 6009 instead of a NullPointerException
            // from the cast.
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                // getParameter may wait for the server and drain pending results; that work runs
                // while this statement's lock is held, so other calls on the statement wait for
                // it.
                ParamValue param = this.getParameter(i);
                // lastWasNull is recorded before the conversion runs, so wasNull reflects this
                // call even when the conversion below throws.
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getArray(param.sqlType, this);
            }
        }
    }

    /**
     * No scale is imposed here; the stored number is converted as it stands, unlike the overload
     * that takes an explicit scale.
     */
    public BigDecimal getBigDecimal(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getBigDecimal(this.errors);
            }
        }
    }

    /**
     * The caller's scale is passed to ParamValue unchecked. Example: reading a stored 12.345 with
     * scale 2 asks ParamValue for a two-digit result; the rounding rule used belongs to
     * ParamValue.
     */
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getBigDecimal(scale, this.errors);
            }
        }
    }

    /**
     * Goes through the positional getParameter, so an index with only an input entry can still be
     * read as a Blob if that entry has a matching type.
     */
    public Blob getBlob(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                // Precedence reads as BLOB || (LONGVARBINARY && supportsLobs()). BLOB is always
                // accepted, and LONGVARBINARY only when the implementation supports LOBs. Any
                // other type raises 6008 and leaves lastWasNull unchanged.
                if (param.sqlType == Types.BLOB || param.sqlType == Types.LONGVARBINARY && this.connection.implementation.supportsLobs()) {
                    this.lastWasNull = param.isNull();
                    return this.lastWasNull ? null : param.getBlob(this.connection, this.errors);
                } else {
                    // The type test runs before the null test, so a NULL entry of the wrong type
                    // still fails. Example: an out entry registered as VARBINARY raises 6008 here
                    // even when its value is NULL.
                    throw this.errors.error(6008);
                }
            }
        }
    }

    /**
     * Conversion to boolean is left to ParamValue.getBoolean, which reports failures through the
     * statement's error factory.
     */
    public boolean getBoolean(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                // Primitive getters cannot return null, so a NULL value comes back as false or
                // zero. Callers must ask wasNull to tell it apart from a real zero.
                return this.lastWasNull ? false : param.getBoolean(this.errors);
            }
        }
    }

    /**
     * A NULL entry yields 0. Any range check when a wider stored number is narrowed to a byte
     * belongs to ParamValue.getByte.
     */
    public byte getByte(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? 0 : param.getByte(this.errors);
            }
        }
    }

    /**
     * Returns the raw bytes of the entry; the type code lookup happens only for non-NULL values,
     * because the ternary skips the call otherwise.
     */
    public byte[] getBytes(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                // The byte conversion is given the type code from the connection's type context as
                // well as the value itself.
                return this.lastWasNull ? null : param.getBytes(-1, param.getTypeCode(this.connection.getTypeContext()), this.errors);
            }
        }
    }

    /**
     * Reads through the positional lookup, so an index with an unset out entry may fall back to
     * its input entry before the type check below is applied.
     */
    public Clob getClob(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                // CLOB, -10 and NCLOB are always accepted; LONGVARCHAR and LONGNVARCHAR only when
                // supportsLobs() holds. The type check runs before lastWasNull is set, so a
                // rejected call keeps the previous wasNull result.
                if (param.sqlType == Types.CLOB || param.sqlType == -10 || param.sqlType == Types.NCLOB || (param.sqlType == Types.LONGVARCHAR || param.sqlType == Types.LONGNVARCHAR) && this.connection.implementation.supportsLobs()) {
                    this.lastWasNull = param.isNull();
                    return this.lastWasNull ? null : param.getClob(this.connection, this.errors);
                } else {
                    // Example: an entry registered as VARCHAR, or one registered as LONGVARCHAR
                    // when supportsLobs() is false, reaches this branch and raises 6008.
                    throw this.errors.error(6008);
                }
            }
        }
    }

    /**
     * Uses ParamValue's plain date conversion with no calendar; the overload below hands a
     * calendar to the conversion instead.
     */
    public Date getDate(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getDate(this.errors);
            }
        }
    }

    /**
     * The calendar is passed through without a null check, so ParamValue decides how a null
     * calendar is treated.
     */
    public Date getDate(int i, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getDate(calendar, this.errors);
            }
        }
    }

    /**
     * Returns 0.0D for NULL; a stored zero and a NULL look the same to the caller unless wasNull
     * is consulted.
     */
    public double getDouble(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? 0.0D : param.getDouble(this.errors);
            }
        }
    }

    /**
     * Returns 0.0F for NULL. Any loss of precision when a wider stored number becomes a float
     * comes from ParamValue.getFloat.
     */
    public float getFloat(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? 0.0F : param.getFloat(this.errors);
            }
        }
    }

    /**
     * Returns 0 for NULL; conversion and any range check on a wider stored value are
     * ParamValue.getInt's concern.
     */
    public int getInt(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? 0 : param.getInt(this.errors);
            }
        }
    }

    /**
     * Returns 0L for NULL; otherwise the value is converted by ParamValue.getLong.
     */
    public long getLong(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? 0L : param.getLong(this.errors);
            }
        }
    }

    /**
     * The returned Java class depends on the stored SQL type, so changing a registration type
     * changes what callers receive here.
     */
    public Object getObject(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                // The read type is derived from the entry's SQL type with ValueUtils.toReadType.
                // The Java class of the result therefore follows the type given at registration or
                // by the last setter.
                return this.lastWasNull ? null : param.getObject(ValueUtils.toReadType(param.sqlType), -1, this.connection, this.errors);
            }
        }
    }

    /**
     * The type map is not used; the result is exactly that of getObject(i).
     */
    public Object getObject(int i, Map map) throws SQLException {
        // The nested getObject takes the same lock again, which the re-entrant monitor allows; the
        // guard and lookup therefore run inside the delegate.
        synchronized(this.lock) {
            return this.getObject(i);
        }
    }

    /**
     * Takes the lock but runs no state guard, so even a statement in state 4 reports 6003 here;
     * the named form below throws without locking.
     */
    public Ref getRef(int i) throws SQLException {
        synchronized(this.lock) {
            // getRef always fails with 6003 and names the method in the error.
            throw this.errors.error(6003, new String[]{"CallableStatement.getRef"});
        }
    }

    /**
     * Returns 0 for NULL; narrowing of a wider stored value to short is left to
     * ParamValue.getShort.
     */
    public short getShort(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? 0 : param.getShort(this.errors);
            }
        }
    }

    /**
     * The -1 passed to getString is the same first argument getCharacterStream gives getReader;
     * its meaning lies with ParamValue.
     */
    public String getString(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getString(-1, this.errors);
            }
        }
    }

    /**
     * Plain time conversion with no calendar; NULL yields null and sets lastWasNull.
     */
    public Time getTime(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getTime(this.errors);
            }
        }
    }

    /**
     * Same as getTime(int) but the calendar is forwarded to ParamValue; a null calendar is passed
     * on unchanged.
     */
    public Time getTime(int i, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getTime(calendar, this.errors);
            }
        }
    }

    /**
     * Plain timestamp conversion; NULL yields null and records true in lastWasNull.
     */
    public Timestamp getTimestamp(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getTimestamp(this.errors);
            }
        }
    }

    /**
     * Forwards the calendar to ParamValue.getTimestamp; no adjustment is made in this method
     * itself.
     */
    public Timestamp getTimestamp(int i, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getTimestamp(calendar, this.errors);
            }
        }
    }

    /**
     * Registration only records the expected type; the output value itself arrives later, when a
     * getter goes through getParameter.
     */
    public void registerOutParameter(int i, int sqlType) throws SQLException {
        synchronized(this.lock) {
            // The type is mapped before the state guard and before validateType, so validation
            // sees the mapped code, not the caller's.
            sqlType = this.mapSqlType(sqlType);
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            // validateType runs before the entry is built and stored, so a rejected type leaves
            // the parameter list exactly as it was.
            this.validateType(sqlType);
            // A scale of -1 means no scale; only the overload with an explicit scale passes one.
            ParamValue param = new ParamValue(sqlType, -1, this.connection);
            // Stored under kind 2, apart from any input value at the same index. getParameter
            // searches kind 2 first.
            this.params.put(i, 2, param);
        }
    }

    /**
     * The only positional overload that keeps a caller's scale on the entry; the scale is stored
     * without any range check.
     */
    public void registerOutParameter(int i, int sqlType, int scale) throws SQLException {
        synchronized(this.lock) {
            sqlType = this.mapSqlType(sqlType);
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            this.validateType(sqlType);
            ParamValue param = new ParamValue(sqlType, scale, this.connection);
            this.params.put(i, 2, param);
        }
    }

    /**
     * Same steps as the two-argument form; the type name is kept on the entry while the scale
     * stays -1.
     */
    public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException {
        synchronized(this.lock) {
            sqlType = this.mapSqlType(sqlType);
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }
            this.validateType(sqlType);
            ParamValue param = new ParamValue(sqlType, -1, this.connection);
            this.params.put(i, 2, param);
            // typeName is assigned after the object has been passed to params.put.
            param.typeName = typeName;
        }
    }

    /**
     * Reports only the last getter call on this statement. It is false after initialize and is not
     * changed by setters or registration.
     */
    public boolean wasNull() throws SQLException {
        // The guard still applies here, so asking wasNull on a statement in state 4 raises 6009
        // instead of reporting the last result.
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                return this.lastWasNull;
            }
        }
    }

    /**
     * Final, and shared by every positional getter, so each of them gets the same lookup order,
     * the same lazy load and the same draining of pending results.
     */
    final ParamValue getParameter(int i) throws SQLException {
        // Registered out entries (kind 2) are searched first. The input entry (kind 1) at the same
        // index is used only when there is no out entry. An index with neither fails with 6010 and
        // SQLSTATE 07009.
        ParamValue param = this.params.find(i, 2);
        if (param == null) {
            param = this.params.find(i, 1);
        }

        if (param == null) {
            throw this.errors.error(6010, "07009");
        } else {
            // An unset value means the outputs have not been read yet. The context is loaded
            // first, and pending results are drained only if that still leaves the value unset.
            if (!param.isSet()) {
                this.context.ensureLoaded();
                if (!param.isSet()) {
                    // Process the pending results until the output values are available
                    this.waitForPhase(3, true);

                    // The loop ends only when phase reaches 1 or advance throws, so every pending
                    // result is consumed before the value is returned.
                    while(this.phase != 1) {
                        if (this.phase == 3) {
                            // Each pass through the loop records one log entry, 6084 while phase
                            // is 3 and 6083 otherwise, before advance moves to the next step.
                            this.log.add(6084);
                        } else {
                            this.log.add(6083);
                        }

                        this.advance();
                    }

                    // If the out entry is still unset after draining, the input entry at the same
                    // index is returned in its place. 6025 is raised only when there is no input
                    // entry at that index.
                    if (!param.isSet()) {
                        param = this.params.find(i, 1);
                        if (param == null) {
                            throw this.errors.error(6025);
                        }
                    }
                }
            }

            // Example: index 2 registered as an output and also bound as an input; if draining
            // ends with the output still unset, the caller reads the input value back from this
            // return.
            return param;
        }
    }

    /**
     * Final and used by every named getter; unlike the positional form it never consults input
     * entries at any step.
     */
    final ParamValue getParameter(String name) throws SQLException {
        // Named lookup searches only out entries. Unlike the index form, it has no fallback to an
        // input value, so a named output that is still unset after draining ends in 6025.
        ParamValue param = this.params.find(name, 2);

        if (param == null) {
            // Example: getInt("total") with no prior registerOutParameter("total", ...) fails here
            // with 6010 and SQLSTATE 07009.
            throw this.errors.error(6010, "07009");
        } else {
            if (!param.isSet()) {
                this.context.ensureLoaded();
                if (!param.isSet()) {
                    // Process the pending results until the output values are available
                    this.waitForPhase(3, true);

                    while(this.phase != 1) {
                        if (this.phase == 3) {
                            this.log.add(6084);
                        } else {
                            this.log.add(6083);
                        }

                        this.advance();
                    }

                    // A named output still unset after the loop has no fallback, so the call fails
                    // with 6025 instead of returning an input value.
                    if (!param.isSet()) {
                        throw this.errors.error(6025);
                    }
                }
            }

            // Only a set out entry reaches this return.
            return param;
        }
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        synchronized(this.lock) {
            // The capability check runs before the state guard here, so an unsupported driver
            // reports 6003 even when the guard would also fail. The named setters and getters
            // check in the opposite order.
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.registerOutParameter"});
            }

            // Mapping happens after the capability check but before the state guard, matching the
            // positional registration overloads.
            sqlType = this.mapSqlType(sqlType);
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            this.validateType(sqlType);
            ParamValue param = new ParamValue(sqlType, -1, this.connection);
            // Stored through put(String, ...), so the entry is found only by the named
            // getParameter, which searches names under kind 2.
            this.params.put(parameterName, 2, param);
        }
    }

    /**
     * Named counterpart of the scaled positional registration; the scale is kept on the entry
     * unchecked.
     */
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        synchronized(this.lock) {
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.registerOutParameter"});
            }

            sqlType = this.mapSqlType(sqlType);
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            this.validateType(sqlType);
            ParamValue param = new ParamValue(sqlType, scale, this.connection);
            this.params.put(parameterName, 2, param);
        }
    }

    /**
     * Named counterpart of the typeName registration; the name is kept on the entry and the scale
     * stays -1.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        synchronized(this.lock) {
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.registerOutParameter"});
            }

            sqlType = this.mapSqlType(sqlType);
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            this.validateType(sqlType);
            ParamValue param = new ParamValue(sqlType, -1, this.connection);
            this.params.put(parameterName, 2, param);
            param.typeName = typeName;
        }
    }

    /**
     * Throws without taking the lock or running the state guard, so it reports 6003 in every
     * state.
     */
    public void setURL(String parameterName, URL url) throws SQLException {
        throw this.errors.error(6003, new String[]{"CallableStatement.setURL"});
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        synchronized(this.lock) {
            // State is checked first and named-parameter support second.
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            // Because the state guard runs first, a closed statement reports 6009 here even on a
            // connection without named-parameter support.
            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setNull"});
            }

            // NULL is stored with the read type derived from the SQL type, so it carries the same
            // type information as a real value of that type.
            this.setParameterInternal(parameterName, null, ValueUtils.toReadType(sqlType), sqlType, -1);
        }
    }

    /**
     * Stores the value under Types.BIT through the direct primitive path.
     */
    public void setBoolean(String parameterName, boolean value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setBoolean"});
            }

            // The primitive setters bypass setParameterInternal. They skip validateType, write
            // sqlType directly and mark the list dirty only when the type changes. Example: setInt
            // twice on one name marks dirty once; a later setLong on that name marks it again.
            ParamValue param = this.params.findOrCreate(parameterName);
            // Example: a name first bound with setString carries VARCHAR, so this test is true and
            // the list is marked dirty; a second setBoolean on it leaves dirty alone.
            if (param.sqlType != Types.BIT) {
                this.params.dirty = true;
            }

            param.setValue(value);
            // sqlType is written after setValue; the dirty test above has already compared against
            // the previous type.
            param.sqlType = Types.BIT;
        }
    }

    /**
     * Direct primitive path, bound as Types.TINYINT.
     */
    public void setByte(String parameterName, byte value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setByte"});
            }

            ParamValue param = this.params.findOrCreate(parameterName);
            // Dirty is set only when the name previously held some type other than TINYINT;
            // repeating setByte on one name sets it once.
            if (param.sqlType != Types.TINYINT) {
                this.params.dirty = true;
            }

            param.setValue(value);
            param.sqlType = Types.TINYINT;
        }
    }

    /**
     * Direct primitive path, bound as Types.SMALLINT.
     */
    public void setShort(String parameterName, short value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setShort"});
            }

            ParamValue param = this.params.findOrCreate(parameterName);
            // The previous type decides dirtiness: switching a name from INTEGER to SMALLINT marks
            // the list dirty.
            if (param.sqlType != Types.SMALLINT) {
                this.params.dirty = true;
            }

            param.setValue(value);
            param.sqlType = Types.SMALLINT;
        }
    }

    /**
     * Direct primitive path, bound as Types.INTEGER; no scale is touched on the entry.
     */
    public void setInt(String parameterName, int value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setInt"});
            }

            ParamValue param = this.params.findOrCreate(parameterName);
            // Example: setInt("n", 1) then setInt("n", 2) marks dirty on the first call only,
            // because the second sees INTEGER already in place.
            if (param.sqlType != Types.INTEGER) {
                this.params.dirty = true;
            }

            param.setValue(value);
            param.sqlType = Types.INTEGER;
        }
    }

    /**
     * Direct primitive path, bound as Types.BIGINT.
     */
    public void setLong(String parameterName, long value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setLong"});
            }

            ParamValue param = this.params.findOrCreate(parameterName);
            // Switching a name from INTEGER to BIGINT marks the list dirty even though both are
            // integer types.
            if (param.sqlType != Types.BIGINT) {
                this.params.dirty = true;
            }

            param.setValue(value);
            param.sqlType = Types.BIGINT;
        }
    }

    /**
     * Direct primitive path; a float binds as Types.REAL.
     */
    public void setFloat(String parameterName, float value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setFloat"});
            }

            ParamValue param = this.params.findOrCreate(parameterName);
            // Dirty is set when the previous type is anything but REAL, including FLOAT or DOUBLE.
            if (param.sqlType != Types.REAL) {
                this.params.dirty = true;
            }

            param.setValue(value);
            param.sqlType = Types.REAL;
        }
    }

    /**
     * Direct primitive path; a double binds as Types.DOUBLE.
     */
    public void setDouble(String parameterName, double value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setDouble"});
            }

            ParamValue param = this.params.findOrCreate(parameterName);
            // Dirty is set only on a change away from some other type; repeated doubles on one
            // name keep it untouched.
            if (param.sqlType != Types.DOUBLE) {
                this.params.dirty = true;
            }

            param.setValue(value);
            param.sqlType = Types.DOUBLE;
        }
    }

    public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setBigDecimal"});
            }

            // valueType 8 with NUMERIC and scale -1, so the rescale branch in setParameterInternal
            // never runs for this setter.
            this.setParameterInternal(parameterName, value, 8, Types.NUMERIC, -1);
        }
    }

    /**
     * A null string is stored through the same call; setParameterInternal accepts null, so no
     * separate NULL branch is needed.
     */
    public void setString(String parameterName, String value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setString"});
            }

            // Value type 10 under VARCHAR; setNString uses the same value type with NVARCHAR, so
            // only the SQL type distinguishes them.
            this.setParameterInternal(parameterName, value, 10, Types.VARCHAR, -1);
        }
    }

    /**
     * Binds the array as VARBINARY with value type 2 and no scale.
     */
    public void setBytes(String parameterName, byte[] value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setBytes"});
            }

            // A change of the name's type from VARBINARY to anything else, or back, marks the list
            // dirty inside setParameterInternal.
            this.setParameterInternal(parameterName, value, 2, Types.VARBINARY, -1);
        }
    }

    public void setDate(String parameterName, Date date) throws SQLException {
        if (date != null) {
            // The clone is taken before locking, so later changes to the caller's Date object do
            // not change the bound value.
            date = (Date)date.clone();
        }

        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setDate"});
            }

            // Without a calendar the Date itself is stored, with value type 11; the calendar
            // overload stores a timestamp wrapper instead.
            this.setParameterInternal(parameterName, date, 11, Types.DATE, -1);
        }
    }

    public void setTime(String parameterName, Time time) throws SQLException {
        if (time != null) {
            // Cloned for the same reason as setDate, before the lock is taken.
            time = (Time)time.clone();
        }

        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setTime"});
            }

            // Stored as value type 12 under TIME, with the cloned object when the caller gave a
            // non-null time.
            this.setParameterInternal(parameterName, time, 12, Types.TIME, -1);
        }
    }

    /**
     * adjustTime runs before the guards are passed only in the sense of argument order; it is
     * evaluated after both checks, just before the bind.
     */
    public void setTime(String parameterName, Time time, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setTime"});
            }

            // The calendar is applied at bind time through ValueUtils.adjustTime. No clone is
            // taken in this overload.
            this.setParameterInternal(parameterName, ValueUtils.adjustTime(time, calendar, true), 12, Types.TIME, -1);
        }
    }

    /**
     * Without a calendar the stored value is still a TimestampWithCalendar, so readers of the
     * entry see one wrapper shape for both overloads.
     */
    public void setTimestamp(String parameterName, Timestamp timestamp) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setTimestamp"});
            }

            // A null timestamp is stored as null. A non-null one is wrapped with no calendar, the
            // same wrapper the calendar overload uses.
            if (timestamp == null) {
                this.setParameterInternal(parameterName, null, 13, Types.TIMESTAMP, -1);
            } else {
                this.setParameterInternal(parameterName, new TimestampWithCalendar(timestamp, null), 13, Types.TIMESTAMP, -1);
            }
        }
    }

    /**
     * With a calendar it travels inside the wrapper; passing a null calendar makes this overload
     * store exactly what the two-argument form stores.
     */
    public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setTimestamp"});
            }

            if (timestamp == null) {
                this.setParameterInternal(parameterName, null, 13, Types.TIMESTAMP, -1);
            } else {
                this.setParameterInternal(parameterName, new TimestampWithCalendar(timestamp, calendar), 13, Types.TIMESTAMP, -1);
            }
        }
    }

    public void setAsciiStream(String parameterName, InputStream stream, int length) throws SQLException {
        synchronized(this.lock) {
            // The int length is widened to long; the lock is re-entered by the long overload.
            this.setAsciiStream(parameterName, stream, (long)length);
        }
    }

    /**
     * Widens the length to long and re-enters the lock through the long overload, where the guards
     * and the capability check run.
     */
    public void setBinaryStream(String parameterName, InputStream stream, int length) throws SQLException {
        synchronized(this.lock) {
            this.setBinaryStream(parameterName, stream, (long)length);
        }
    }

    /**
     * Every named bind except the primitive ones ends here, so type validation, rescaling and
     * dirty marking happen in one place for them.
     */
    protected final void setParameterInternal(String parameterName, Object value, int valueType, int sqlType, int scale) throws SQLException {
        // validateType runs first, so an unsupported type fails before any conversion or change to
        // the parameter list.
        this.validateType(sqlType);
        // Numeric values with an explicit scale are converted and rescaled here
        if (scale != -1 && (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)) {
            // Example: setObject(name, value, DECIMAL, 2) arrives with scale 2. The value is
            // converted by the implementation, rescaled to 2, and stored with valueType 8 and
            // scale -1, so the entry carries no separate scale. Other SQL types keep their scale
            // on the entry.
            value = this.connection.implementation.toSqlValue(valueType, TypeMap.DEFAULT, value).applyScale(scale, this.errors);
            valueType = 8;
            scale = -1;
        }

        // The entry for this name is fetched or made before any change, and the dirty test below
        // compares against its previous SQL type.
        ParamValue param = this.params.findOrCreate(parameterName);
        // Changing the SQL type of a name marks the list dirty. Rebinding with the same type only
        // replaces the value.
        if (param.sqlType != sqlType) {
            // The new type is written only when it differs, so an unchanged type leaves both the
            // entry's type and the dirty flag as they were.
            param.sqlType = sqlType;
            this.params.dirty = true;
        }

        // The value type travels with the value; after the DECIMAL or NUMERIC branch above it is
        // always 8 for those types when a scale was given.
        param.setValue(valueType, value);
        // scale is always overwritten, so a later bind without a scale drops one set earlier.
        param.scale = scale;
    }

    public void setObject(String parameterName, Object value, int sqlType, int scale) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setObject"});
            }

            // Mapping runs before typeOf, so classification sees the mapped code, as the
            // registration methods do.
            sqlType = this.mapSqlType(sqlType);
            // typeOf classifies the value against the requested SQL type. A result of 0 means the
            // value cannot be bound and raises 6069 here, while the other two setObject overloads
            // raise 6033.
            int type = ValueUtils.typeOf(value, sqlType);
            // Rejection happens before any stream is read or any entry changes, so a failed call
            // leaves the parameter list untouched.
            if (type == 0) {
                throw this.errors.error(6069);
            }

            // A Clob that is not a ClobWrapper owned by this connection is re-read through its
            // character stream. National target types go through setNCharacterStream. The length
            // is narrowed to int here and widened back to long by the int overload.
            if (type == 20 && (!(value instanceof ClobWrapper) || ((ClobWrapper) value).owner != this.connection)) {
                // isNationalType looks at the mapped SQL type, so the choice between the plain and
                // national stream follows the caller's requested target.
                if (this.isNationalType(sqlType)) {
                    this.setNCharacterStream(parameterName, ((Clob) value).getCharacterStream(), (int) ((Clob) value).length());
                } else {
                    this.setCharacterStream(parameterName, ((Clob) value).getCharacterStream(), (int) ((Clob) value).length());
                }
            } else if (type == 19 && (!(value instanceof BlobWrapper) || ((BlobWrapper) value).owner != this.connection)) {
                // A Blob that is not a BlobWrapper owned by this connection is re-read through its
                // binary stream, with the same int narrowing of its length.
                this.setBinaryStream(parameterName, ((Blob) value).getBinaryStream(), (int) ((Blob) value).length());
            } else {
                // Timestamps are wrapped without a calendar and skip convertValue. Every other
                // value is converted with the caller's scale, which setParameterInternal then
                // applies for DECIMAL or NUMERIC.
                if (type == 13) {
                    // A null timestamp is stored as null, not wrapped.
                    if (value != null) {
                        value = new TimestampWithCalendar((Timestamp) value, null);
                    }
                } else {
                    value = this.convertValue(value, scale);
                }

                // The caller's scale reaches setParameterInternal unchanged; only DECIMAL and
                // NUMERIC targets are rescaled there, others keep it on the entry.
                this.setParameterInternal(parameterName, value, type, sqlType, scale);
            }
        }
    }

    /**
     * Same flow as the four-argument form with scale -1, except that an unclassifiable value
     * raises 6033 instead of 6069.
     */
    public void setObject(String parameterName, Object value, int sqlType) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setObject"});
            }

            sqlType = this.mapSqlType(sqlType);
            int type = ValueUtils.typeOf(value, sqlType);
            if (type == 0) {
                throw this.errors.error(6033);
            }

            // Clob and Blob handling matches the four-argument form, including the int narrowing
            // of the length.
            if (type == 20 && (!(value instanceof ClobWrapper) || ((ClobWrapper) value).owner != this.connection)) {
                if (this.isNationalType(sqlType)) {
                    this.setNCharacterStream(parameterName, ((Clob) value).getCharacterStream(), (int) ((Clob) value).length());
                } else {
                    this.setCharacterStream(parameterName, ((Clob) value).getCharacterStream(), (int) ((Clob) value).length());
                }
            } else if (type == 19 && (!(value instanceof BlobWrapper) || ((BlobWrapper) value).owner != this.connection)) {
                this.setBinaryStream(parameterName, ((Blob) value).getBinaryStream(), (int) ((Blob) value).length());
            } else {
                if (type == 13) {
                    if (value != null) {
                        value = new TimestampWithCalendar((Timestamp) value, null);
                    }
                } else {
                    // With no scale argument, -1 goes to both convertValue and
                    // setParameterInternal, so no rescaling happens.
                    value = this.convertValue(value, -1L);
                }

                // Passing -1 as scale means the DECIMAL or NUMERIC rescale branch never runs for
                // this overload.
                this.setParameterInternal(parameterName, value, type, sqlType, -1);
            }
        }
    }

    /**
     * Without a target type, classification relies only on the value's own class through the
     * one-argument typeOf.
     */
    public void setObject(String parameterName, Object value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setObject"});
            }

            // With no target type, the SQL type comes from the value through
            // ServerInfo.typeCodeOf. The Clob branch below has no national check, so a Clob always
            // binds as a plain character stream.
            int type = ValueUtils.typeOf(value);
            if (type == 0) {
                throw this.errors.error(6033);
            }

            if (type == 20 && (!(value instanceof ClobWrapper) || ((ClobWrapper) value).owner != this.connection)) {
                this.setCharacterStream(parameterName, ((Clob) value).getCharacterStream(), (int) ((Clob) value).length());
            } else if (type == 19 && (!(value instanceof BlobWrapper) || ((BlobWrapper) value).owner != this.connection)) {
                // Blobs not owned by this connection are re-read through their binary stream, as
                // in the other overloads.
                this.setBinaryStream(parameterName, ((Blob) value).getBinaryStream(), (int) ((Blob) value).length());
            } else {
                if (type == 13) {
                    value = new TimestampWithCalendar((Timestamp)value, null);
                } else {
                    value = this.convertValue(value, -1L);
                }

                // Example: when typeOf returns 13, ServerInfo.typeCodeOf(13) supplies the SQL type
                // that setParameterInternal validates and stores with the wrapped timestamp.
                this.setParameterInternal(parameterName, value, type, ServerInfo.typeCodeOf(type), -1);
            }
        }
    }

    /**
     * Widens the length to long and re-enters the lock through the long overload, where the checks
     * run.
     */
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        synchronized(this.lock) {
            this.setCharacterStream(parameterName, reader, (long)length);
        }
    }

    /**
     * Unlike setDate without a calendar, no clone is taken; a new Timestamp is built from the
     * date's milliseconds instead.
     */
    public void setDate(String parameterName, Date date, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setDate"});
            }

            if (date == null) {
                // With a calendar, a date is bound as a timestamp value (valueType 13) under SQL
                // type DATE. Example: a Date at 86400000 ms becomes Timestamp(86400000) paired
                // with the calendar.
                this.setParameterInternal(parameterName, null, 13, Types.DATE, -1);
            } else {
                // The calendar is not applied in this method; it is stored beside the timestamp
                // inside the wrapper for later use.
                Timestamp timestamp = new Timestamp(date.getTime());
                this.setParameterInternal(parameterName, new TimestampWithCalendar(timestamp, calendar), 13, Types.DATE, -1);
            }
        }
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        // typeName is not used; the call is the same as setNull(parameterName, sqlType).
        this.setNull(parameterName, sqlType);
    }

    /**
     * Reads only registered out entries, through the named getParameter; NULL yields null and sets
     * lastWasNull.
     */
    public String getString(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getString"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getString(-1, this.errors);
        }
    }

    /**
     * Returns false for NULL; conversion to boolean belongs to ParamValue.getBoolean.
     */
    public boolean getBoolean(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getBoolean"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? false : param.getBoolean(this.errors);
        }
    }

    /**
     * Returns 0 for NULL; any narrowing to byte is done in ParamValue.getByte.
     */
    public byte getByte(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getByte"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? 0 : param.getByte(this.errors);
        }
    }

    /**
     * Returns 0 for NULL; conversion belongs to ParamValue.getShort.
     */
    public short getShort(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getShort"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? 0 : param.getShort(this.errors);
        }
    }

    /**
     * Returns 0 for NULL. Example: after registerOutParameter("n", Types.INTEGER) and execution,
     * this drains pending results if "n" is still unset.
     */
    public int getInt(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getInt"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? 0 : param.getInt(this.errors);
        }
    }

    /**
     * Returns 0L for NULL; otherwise ParamValue.getLong converts the stored value.
     */
    public long getLong(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getLong"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? 0L : param.getLong(this.errors);
        }
    }

    /**
     * Returns 0.0F for NULL; otherwise ParamValue.getFloat converts the stored value.
     */
    public float getFloat(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getFloat"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? 0.0F : param.getFloat(this.errors);
        }
    }

    /**
     * Returns 0.0D for NULL; otherwise ParamValue.getDouble converts the stored value.
     */
    public double getDouble(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getDouble"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? 0.0D : param.getDouble(this.errors);
        }
    }

    /**
     * Same byte conversion as the positional form, including the type code taken from the
     * connection's type context.
     */
    public byte[] getBytes(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getBytes"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getBytes(-1, param.getTypeCode(this.connection.getTypeContext()), this.errors);
        }
    }

    /**
     * Plain date conversion with no calendar for a named output.
     */
    public Date getDate(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getDate"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getDate(this.errors);
        }
    }

    /**
     * Plain time conversion with no calendar for a named output.
     */
    public Time getTime(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getTime"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getTime(this.errors);
        }
    }

    /**
     * Plain timestamp conversion with no calendar for a named output.
     */
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getTimestamp"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getTimestamp(this.errors);
        }
    }

    /**
     * As in the positional form, the Java class returned follows the SQL type held on the out
     * entry.
     */
    public Object getObject(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getObject"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getObject(ValueUtils.toReadType(param.sqlType), -1, this.connection, this.errors);
        }
    }

    /**
     * No scale is imposed; the stored number is converted as it stands.
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getBigDecimal"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getBigDecimal(this.errors);
        }
    }

    /**
     * Delegates to getObject(name), so the guard and the capability check run inside the delegate;
     * the map argument plays no part.
     */
    public Object getObject(String parameterName, Map map) throws SQLException {
        synchronized(this.lock) {
            return this.getObject(parameterName);
        }
    }

    /**
     * Throws without taking the lock or running the state guard; the positional getRef holds the
     * lock first but ends in the same 6003.
     */
    public Ref getRef(String parameterName) throws SQLException {
        throw this.errors.error(6003, new String[]{"CallableStatement.getRef"});
    }

    /**
     * Named counterpart of getBlob(int), with the same accepted types.
     */
    public Blob getBlob(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getBlob"});
            }

            ParamValue param = this.getParameter(parameterName);
            // The type test follows the lookup, so pending results are drained even when the call
            // then fails with 6008.
            if (param.sqlType == Types.BLOB || param.sqlType == Types.LONGVARBINARY && this.connection.implementation.supportsLobs()) {
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getBlob(this.connection, this.errors);
            } else {
                throw this.errors.error(6008);
            }
        }
    }

    /**
     * Named counterpart of getClob(int); only out entries are searched, so no input fallback can
     * supply the value.
     */
    public Clob getClob(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getClob"});
            }

            ParamValue param = this.getParameter(parameterName);
            // As in the positional form, the type is checked after the lookup and before
            // lastWasNull, so a rejected call leaves the previous wasNull result.
            if (param.sqlType == Types.CLOB || param.sqlType == -10 || param.sqlType == Types.NCLOB || (param.sqlType == Types.LONGVARCHAR || param.sqlType == Types.LONGNVARCHAR) && this.connection.implementation.supportsLobs()) {
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getClob(this.connection, this.errors);
            } else {
                throw this.errors.error(6008);
            }
        }
    }

    /**
     * The conversion receives the entry's SQL type and this statement, as in the positional form.
     */
    public Array getArray(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getArray"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getArray(param.sqlType, this);
        }
    }

    /**
     * Forwards the calendar to ParamValue.getDate without a null check.
     */
    public Date getDate(String parameterName, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getDate"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getDate(calendar, this.errors);
        }
    }

    /**
     * Forwards the calendar to ParamValue.getTime without a null check.
     */
    public Time getTime(String parameterName, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getTime"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getTime(calendar, this.errors);
        }
    }

    /**
     * Forwards the calendar to ParamValue.getTimestamp without a null check.
     */
    public Timestamp getTimestamp(String parameterName, Calendar calendar) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getTimestamp"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getTimestamp(calendar, this.errors);
        }
    }

    /**
     * Throws 6003 without the lock or the state guard, in every state.
     */
    public URL getURL(int i) throws SQLException {
        throw this.errors.error(6003, new String[]{"CallableStatement.getURL"});
    }

    /**
     * Named form behaves the same as the positional one: 6003 in every state, with no lookup.
     */
    public URL getURL(String parameterName) throws SQLException {
        throw this.errors.error(6003, new String[]{"CallableStatement.getURL"});
    }

    /**
     * No SQL type check is made here, unlike getClob; every stored type is handed to getReader.
     */
    public Reader getCharacterStream(int i) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            } else {
                ParamValue param = this.getParameter(i);
                this.lastWasNull = param.isNull();
                return this.lastWasNull ? null : param.getReader(-1, this.connection, this.errors);
            }
        }
    }

    /**
     * Named counterpart; the stored type is not checked before getReader is asked for a reader.
     */
    public Reader getCharacterStream(String parameterName) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.getCharacterStream"});
            }

            ParamValue param = this.getParameter(parameterName);
            this.lastWasNull = param.isNull();
            return this.lastWasNull ? null : param.getReader(-1, this.connection, this.errors);
        }
    }

    public Reader getNCharacterStream(int i) throws SQLException {
        synchronized(this.lock) {
            // Java locks are re-entrant, so taking the lock again inside the delegate does not
            // block. The national forms return exactly what the plain forms return.
            return this.getCharacterStream(i);
        }
    }

    /**
     * Returns exactly what getCharacterStream(name) returns, including its guards and capability
     * check.
     */
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        synchronized(this.lock) {
            return this.getCharacterStream(parameterName);
        }
    }

    /**
     * Same result as getString(int); national and plain strings are read the same way.
     */
    public String getNString(int i) throws SQLException {
        synchronized(this.lock) {
            return this.getString(i);
        }
    }

    /**
     * Same result as getString(name), with its capability check and named lookup.
     */
    public String getNString(String parameterName) throws SQLException {
        synchronized(this.lock) {
            return this.getString(parameterName);
        }
    }

    public void setAsciiStream(String parameterName, InputStream stream) throws SQLException {
        synchronized(this.lock) {
            // -1 is passed when the caller gives no length.
            this.setAsciiStream(parameterName, stream, -1L);
        }
    }

    /**
     * Ascii bytes are bound through a stream wrapper with value type 15; length -1 arrives from
     * the overload that has no length.
     */
    public void setAsciiStream(String parameterName, InputStream stream, long length) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setAsciiStream"});
            }

            if (stream != null) {
                // The wrapper receives the connection and error factory as well as the stream and
                // length.
                InputStreamWrapper wrapper = new InputStreamWrapper(stream, length, this.connection, this.errors);
                // The wrapper is started before it is stored. Ascii streams bind as LONGVARCHAR,
                // and so does a null stream, so the entry type is the same either way.
                wrapper.start();
                this.setParameterInternal(parameterName, wrapper, 15, Types.LONGVARCHAR, -1);
            } else {
                this.setParameterInternal(parameterName, null, 15, Types.LONGVARCHAR, -1);
            }

        }
    }

    public void setBinaryStream(String parameterName, InputStream stream) throws SQLException {
        synchronized(this.lock) {
            this.setBinaryStream(parameterName, stream, -1L);
        }
    }

    /**
     * Binary data is bound through a stream wrapper with value type 14.
     */
    public void setBinaryStream(String parameterName, InputStream stream, long length) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setBinaryStream"});
            }

            if (stream != null) {
                InputStreamWrapper wrapper = new InputStreamWrapper(stream, length, this.connection, this.errors);
                // start is called before the entry is stored, so the wrapper is already started
                // when setParameterInternal validates the type and records it.
                wrapper.start();
                // Binary streams and null bind as LONGVARBINARY.
                this.setParameterInternal(parameterName, wrapper, 14, Types.LONGVARBINARY, -1);
            } else {
                this.setParameterInternal(parameterName, null, 14, Types.LONGVARBINARY, -1);
            }

        }
    }

    public void setBlob(String parameterName, Blob blob) throws SQLException {
        synchronized(this.lock) {
            // blob is dereferenced without a null check, so a null blob throws
            // NullPointerException. Its length is passed as a long, unlike the narrowed length in
            // setObject.
            this.setBinaryStream(parameterName, blob.getBinaryStream(), blob.length());
        }
    }

    /**
     * Binds the stream as LONGVARBINARY through setBinaryStream, not as a BLOB entry, with -1 as
     * the length.
     */
    public void setBlob(String parameterName, InputStream stream) throws SQLException {
        synchronized(this.lock) {
            this.setBinaryStream(parameterName, stream, -1L);
        }
    }

    /**
     * Forwards the stream and length unchanged to setBinaryStream, which runs the guards.
     */
    public void setBlob(String parameterName, InputStream stream, long length) throws SQLException {
        synchronized(this.lock) {
            this.setBinaryStream(parameterName, stream, length);
        }
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        synchronized(this.lock) {
            // -1 is passed when the caller gives no length.
            this.setCharacterStream(parameterName, reader, -1L);
        }
    }

    /**
     * Character data is bound through a reader wrapper with value type 18, the same value type the
     * national form uses.
     */
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setCharacterStream"});
            }

            if (reader != null) {
                ReaderWrapper wrapper = new ReaderWrapper(reader, length, this.connection, this.errors);
                // load is called on the reader wrapper, whereas the byte stream setters call start
                // on theirs, and it runs before the entry is stored.
                wrapper.load();
                // Character streams bind as LONGVARCHAR; the national form uses LONGNVARCHAR.
                this.setParameterInternal(parameterName, wrapper, 18, Types.LONGVARCHAR, -1);
            } else {
                this.setParameterInternal(parameterName, null, 18, Types.LONGVARCHAR, -1);
            }

        }
    }

    public void setClob(String parameterName, Clob clob) throws SQLException {
        synchronized(this.lock) {
            // clob is dereferenced without a null check, so a null clob throws
            // NullPointerException.
            this.setCharacterStream(parameterName, clob.getCharacterStream(), clob.length());
        }
    }

    /**
     * Binds the reader as a LONGVARCHAR character stream with -1 as the length.
     */
    public void setClob(String parameterName, Reader reader) throws SQLException {
        synchronized(this.lock) {
            this.setCharacterStream(parameterName, reader, -1L);
        }
    }

    /**
     * Forwards the reader and length unchanged to setCharacterStream.
     */
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        synchronized(this.lock) {
            this.setCharacterStream(parameterName, reader, length);
        }
    }

    /**
     * Forwards with -1 as the length to the long overload, where the checks run.
     */
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
        synchronized(this.lock) {
            this.setNCharacterStream(parameterName, reader, -1L);
        }
    }

    /**
     * Mirrors setCharacterStream step for step; only the SQL type given to setParameterInternal
     * differs.
     */
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setNCharacterStream"});
            }

            if (reader != null) {
                ReaderWrapper wrapper = new ReaderWrapper(reader, length, this.connection, this.errors);
                // The reader wrapper is loaded before storing, as in setCharacterStream.
                wrapper.load();
                // National character streams bind as LONGNVARCHAR. A null reader is stored with
                // the same type.
                this.setParameterInternal(parameterName, wrapper, 18, Types.LONGNVARCHAR, -1);
            } else {
                this.setParameterInternal(parameterName, null, 18, Types.LONGNVARCHAR, -1);
            }

        }
    }

    /**
     * Binds the reader as a national character stream with -1 as the length.
     */
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        synchronized(this.lock) {
            this.setNCharacterStream(parameterName, reader, -1L);
        }
    }

    /**
     * Forwards the reader and length unchanged to setNCharacterStream.
     */
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        synchronized(this.lock) {
            this.setNCharacterStream(parameterName, reader, length);
        }
    }

    public void setNString(String parameterName, String value) throws SQLException {
        synchronized(this.lock) {
            if (this.state == 4 || this.connection.implementation == null || ((ServerInfo)this.connection.implementation).mode == 1) {
                throw this.errors.error(6009);
            }

            if (!this.connection.getMetaData().supportsNamedParameters()) {
                throw this.errors.error(6003, new String[]{"CallableStatement.setNString"});
            }

            // Same value type as setString, but bound as NVARCHAR instead of VARCHAR.
            this.setParameterInternal(parameterName, value, 10, Types.NVARCHAR, -1);
        }
    }
}
