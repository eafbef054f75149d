package gartetec.jdbc.db2.drda;

/**
 * The DRDA code points the driver and the server exchange. A message is a chain of DSS: a 6-byte
 * header (length, 0xD0, format, correlator; format 1 request, 2 reply, 3 object, +0x40 when another
 * DSS of the chain follows) and one DDM object (length, code point, body; a length of 0x8004 is
 * followed by the 4-byte length of a longer one). Command parameters are DDM objects in the body.
 */
public interface CodePoints {

    int EXCSAT = 0x1041, ACCSEC = 0x106D, SECCHK = 0x106E, ACCRDB = 0x2001;
    int EXCSATRD = 0x1443, ACCSECRD = 0x14AC, SECCHKRM = 0x1219, ACCRDBRM = 0x2201, RDBAFLRM = 0x221A;
    int EXTNAM = 0x115E, SRVCLSNM = 0x1147, SRVRLSLV = 0x115A, SECMEC = 0x11A2, USRID = 0x11A0,
        PASSWORD = 0x11A1, RDBNAM = 0x2110, PRDID = 0x112E, SECCHKCD = 0x11A4, CRRTKN = 0x2135;
    int PRPSQLSTT = 0x200D, DSCSQLSTT = 0x2008, OPNQRY = 0x200C, EXCSQLSTT = 0x200B, EXCSQLIMM = 0x200A,
        EXCSQLSET = 0x2014, RDBCMM = 0x200E, RDBRLLBCK = 0x200F, INTRDBRQS = 0x2003;
    int PKGNAMCSN = 0x2113, RTNSQLDA = 0x2116, TYPSQLDA = 0x2146, PRCNAM = 0x2138;
    int SQLSTT = 0x2414, SQLDTA = 0x2412, SQLCARD = 0x2408, SQLDARD = 0x2411, QRYDSC = 0x241A,
        QRYDTA = 0x241B, SQLDTARD = 0x2413;
    int SRVNAM = 0x116D;
    int OPNQRYRM = 0x2205, ENDQRYRM = 0x220B, ENDUOWRM = 0x220C, RDBUPDRM = 0x2218;
}
