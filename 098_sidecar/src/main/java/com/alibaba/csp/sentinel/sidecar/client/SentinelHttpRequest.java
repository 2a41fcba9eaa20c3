/*
 * Thrift struct that describes an HTTP request for the sidecar's httpEntry call: host (id 1), path
 * (id 2) and an optional clientRequestPath (id 3), all strings. read and write serialize the three
 * fields through any TProtocol, skipping unknown or mistyped fields and leaving out null ones.
 * _Fields, getFieldValue and setFieldValue give libthrift generic access to the same members.
 * compareTo, equals and hashCode all key on the triple (host, path, clientRequestPath), in that
 * order.
 */
package com.alibaba.csp.sentinel.sidecar.client;

import java.util.Objects;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct {@code SentinelHttpRequest} of src/main/thrift/sentinel_client.thrift, written for
 * libthrift 0.13.
 */
public class SentinelHttpRequest implements TBase<SentinelHttpRequest, SentinelHttpRequest._Fields> {

    private static final long serialVersionUID = 1L;

    private static final TStruct STRUCT_DESC = new TStruct("SentinelHttpRequest");
    private static final TField HOST_FIELD_DESC = new TField("host", TType.STRING, (short) 1);
    private static final TField PATH_FIELD_DESC = new TField("path", TType.STRING, (short) 2);
    private static final TField CLIENT_REQUEST_PATH_FIELD_DESC = new TField("clientRequestPath", TType.STRING, (short) 3);

    /**
     * Null means unset for all three; only clientRequestPath is marked optional, but write treats
     * them alike and leaves out any that is null.
     */
    public String host;
    public String path;
    public String clientRequestPath; // optional

    public enum _Fields implements TFieldIdEnum {
        HOST((short) 1, "host"),
        PATH((short) 2, "path"),
        CLIENT_REQUEST_PATH((short) 3, "clientRequestPath");

        private final short thriftId;
        private final String fieldName;

        _Fields(short thriftId, String fieldName) {
            this.thriftId = thriftId;
            this.fieldName = fieldName;
        }

        public static _Fields findByThriftId(int fieldId) {
            for (_Fields field : values()) {
                if (field.thriftId == fieldId) {
                    return field;
                }
            }
            return null;
        }

        @Override
        public short getThriftFieldId() {
            return thriftId;
        }

        @Override
        public String getFieldName() {
            return fieldName;
        }
    }

    /**
     * Empty instance for read to fill; every field starts null.
     */
    public SentinelHttpRequest() {
    }

    public SentinelHttpRequest(String host, String path) {
        this.host = host;
        this.path = path;
    }

    /**
     * Copies references only; the fields are immutable strings, so this is enough for deepCopy.
     */
    public SentinelHttpRequest(SentinelHttpRequest other) {
        this.host = other.host;
        this.path = other.path;
        this.clientRequestPath = other.clientRequestPath;
    }

    @Override
    public SentinelHttpRequest deepCopy() {
        return new SentinelHttpRequest(this);
    }

    @Override
    public void clear() {
        this.host = null;
        this.path = null;
        this.clientRequestPath = null;
    }

    public String getHost() {
        return this.host;
    }

    public SentinelHttpRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public boolean isSetHost() {
        return this.host != null;
    }

    public String getPath() {
        return this.path;
    }

    public SentinelHttpRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public boolean isSetPath() {
        return this.path != null;
    }

    public String getClientRequestPath() {
        return this.clientRequestPath;
    }

    public SentinelHttpRequest setClientRequestPath(String clientRequestPath) {
        this.clientRequestPath = clientRequestPath;
        return this;
    }

    public boolean isSetClientRequestPath() {
        return this.clientRequestPath != null;
    }

    @Override
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    @Override
    public boolean isSet(_Fields field) {
        // Set means non-null, so an empty host still counts as set.
        return getFieldValue(field) != null;
    }

    @Override
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case HOST:
                return getHost();
            case PATH:
                return getPath();
            case CLIENT_REQUEST_PATH:
                return getClientRequestPath();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case HOST:
                setHost((String) value);
                break;
            case PATH:
                setPath((String) value);
                break;
            case CLIENT_REQUEST_PATH:
                setClientRequestPath((String) value);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // One guard rejects anything that is not a string with id 1 to 3, so the branches
            // below only pick the field: a string with id 3 goes to clientRequestPath, while id 4,
            // or id 2 sent as I32, is skipped.
            if (field.type != TType.STRING || field.id < 1 || field.id > 3) {
                TProtocolUtil.skip(iprot, field.type);
            } else if (field.id == 1) {
                this.host = iprot.readString();
            } else if (field.id == 2) {
                this.path = iprot.readString();
            } else {
                this.clientRequestPath = iprot.readString();
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.host != null) {
            oprot.writeFieldBegin(HOST_FIELD_DESC);
            oprot.writeString(this.host);
            oprot.writeFieldEnd();
        }
        if (this.path != null) {
            oprot.writeFieldBegin(PATH_FIELD_DESC);
            oprot.writeString(this.path);
            oprot.writeFieldEnd();
        }
        // clientRequestPath is written only when present, so a request built with the two-argument
        // constructor sends just host and path.
        if (this.clientRequestPath != null) {
            oprot.writeFieldBegin(CLIENT_REQUEST_PATH_FIELD_DESC);
            oprot.writeString(this.clientRequestPath);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public int compareTo(SentinelHttpRequest other) {
        int result = compare(this.host, other.host);
        if (result == 0) {
            result = compare(this.path, other.path);
        }
        return result != 0 ? result : compare(this.clientRequestPath, other.clientRequestPath);
    }

    private static int compare(String a, String b) {
        // Null sorts before any string and equals only null.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object that) {
        // Equality goes through compareTo, so all three fields must match, nulls included, which
        // agrees with hashCode.
        return that instanceof SentinelHttpRequest && compareTo((SentinelHttpRequest) that) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, path, clientRequestPath);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SentinelHttpRequest(");
        sb.append("host:").append(this.host);
        sb.append(", path:").append(this.path);
        // Only clientRequestPath is left out when unset; host and path always print, as null if
        // absent, so new SentinelHttpRequest("h", "/p") gives SentinelHttpRequest(host:h,
        // path:/p).
        if (isSetClientRequestPath()) {
            sb.append(", clientRequestPath:").append(this.clientRequestPath);
        }
        return sb.append(')').toString();
    }
}
