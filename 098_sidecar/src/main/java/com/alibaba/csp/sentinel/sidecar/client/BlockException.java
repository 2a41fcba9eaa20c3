/*
 * Thrift exception struct that reports why a Sentinel rule blocked a call, through two optional
 * string fields: ruleLimitApp (id 1) and message (id 2). read and write move the two fields
 * through any TProtocol. Unknown fields are skipped on input, and null fields are left out on
 * output. _Fields, getFieldValue and setFieldValue give libthrift generic access to the same two
 * members. Ordering, equality and hashing all come from the pair (ruleLimitApp, message), with
 * nulls sorting first.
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
 * Thrift exception {@code BlockException} of src/main/thrift/sentinel_client.thrift, written for
 * libthrift 0.13: the request was blocked by a Sentinel rule.
 */
public class BlockException extends TException implements TBase<BlockException, BlockException._Fields> {

    private static final long serialVersionUID = 1L;

    private static final TStruct STRUCT_DESC = new TStruct("BlockException");
    private static final TField RULE_LIMIT_APP_FIELD_DESC = new TField("ruleLimitApp", TType.STRING, (short) 1);
    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short) 2);

    /**
     * Public and mutable, as libthrift structs expect; null means unset, and write leaves such a
     * field off the wire.
     */
    public String ruleLimitApp;
    public String message;

    public enum _Fields implements TFieldIdEnum {
        RULE_LIMIT_APP((short) 1, "ruleLimitApp"),
        MESSAGE((short) 2, "message");

        private final short thriftId;
        private final String fieldName;

        _Fields(short thriftId, String fieldName) {
            this.thriftId = thriftId;
            this.fieldName = fieldName;
        }

        /**
         * Linear scan over the two constants; any id other than 1 or 2 gives null, and read does
         * not use it because it matches ids itself.
         */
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

    public BlockException() {
    }

    public BlockException(String ruleLimitApp, String message) {
        this.ruleLimitApp = ruleLimitApp;
        this.message = message;
    }

    public BlockException(BlockException other) {
        this.ruleLimitApp = other.ruleLimitApp;
        this.message = other.message;
    }

    @Override
    public BlockException deepCopy() {
        return new BlockException(this);
    }

    @Override
    public void clear() {
        this.ruleLimitApp = null;
        this.message = null;
    }

    public String getRuleLimitApp() {
        return this.ruleLimitApp;
    }

    public BlockException setRuleLimitApp(String ruleLimitApp) {
        this.ruleLimitApp = ruleLimitApp;
        return this;
    }

    /**
     * Returns the Thrift field instead of Throwable's own detail message, which no constructor
     * here sets, so logs and getLocalizedMessage show this field's value, null for an exception
     * built with the no-argument constructor.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    public BlockException setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    @Override
    public boolean isSet(_Fields field) {
        // Set means non-null, so a field holding an empty string still counts as set.
        return getFieldValue(field) != null;
    }

    @Override
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case RULE_LIMIT_APP:
                return getRuleLimitApp();
            case MESSAGE:
                return getMessage();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case RULE_LIMIT_APP:
                setRuleLimitApp((String) value);
                break;
            case MESSAGE:
                setMessage((String) value);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Loops until the STOP marker and keeps a field only when both its id and its wire type match,
     * so a field 1 sent as I32 is skipped rather than misread; fields absent from the input keep
     * the value this object already had, so callers read into a fresh or cleared instance.
     */
    @Override
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            if (field.type == TType.STRING && field.id == 1) {
                this.ruleLimitApp = iprot.readString();
            } else if (field.type == TType.STRING && field.id == 2) {
                this.message = iprot.readString();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // A null field is written not at all, and the peer's read then leaves it unset.
        if (this.ruleLimitApp != null) {
            oprot.writeFieldBegin(RULE_LIMIT_APP_FIELD_DESC);
            oprot.writeString(this.ruleLimitApp);
            oprot.writeFieldEnd();
        }
        if (this.message != null) {
            oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
            oprot.writeString(this.message);
            oprot.writeFieldEnd();
        }
        // The STOP marker ends the field list that read loops over.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public int compareTo(BlockException other) {
        // Compares ruleLimitApp first and message only on a tie, so ("a", "z") sorts before ("b",
        // "a").
        int result = compare(this.ruleLimitApp, other.ruleLimitApp);
        return result != 0 ? result : compare(this.message, other.message);
    }

    private static int compare(String a, String b) {
        // Null sorts before any string and equals only null: compare(null, "x") is -1,
        // compare("x", null) is 1, compare(null, null) is 0.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object that) {
        // Equality goes through compareTo, so two exceptions are equal exactly when both fields
        // match, nulls included, which keeps it consistent with hashCode.
        return that instanceof BlockException && compareTo((BlockException) that) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleLimitApp, message);
    }

    @Override
    public String toString() {
        return "BlockException(ruleLimitApp:" + this.ruleLimitApp + ", message:" + this.message + ")";
    }
}
