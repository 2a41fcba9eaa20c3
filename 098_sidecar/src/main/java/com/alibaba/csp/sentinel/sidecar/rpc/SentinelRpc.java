/*
 * Defines the SentinelRpc Thrift service with three calls. entry opens an entry for a resource
 * name and httpEntry opens one for an HTTP request; each answers with a long id or a
 * BlockException. close is a one-way call that takes such an id. Client sends an args struct and,
 * for the two id calls, reads back an id_result. Processor maps each method name to a
 * ProcessFunction that reads the args, calls the Iface and builds that result. All args and result
 * types extend Struct, which keeps its values in an array parallel to its Field descriptors and
 * reads and writes them generically.
 */
package com.alibaba.csp.sentinel.sidecar.rpc;

import com.alibaba.csp.sentinel.sidecar.client.BlockException;
import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift service {@code SentinelRpc} of src/main/thrift/sentinel_rpc.thrift, written for libthrift
 * 0.13: the service interface, a client and a processor, with the argument and result structs of
 * the three calls.
 */
public class SentinelRpc {

    /**
     * entry and httpEntry either return an id or throw BlockException, which reaches the client as
     * a declared result field rather than as an application error.
     */
    public interface Iface {

        long entry(String name) throws BlockException, TException;

        long httpEntry(SentinelHttpRequest request) throws BlockException, TException;

        void close(long id) throws TException;
    }

    public static class Client extends TServiceClient implements Iface {

        /**
         * Uses one protocol for both directions, as when a single transport carries requests and
         * replies.
         */
        public Client(TProtocol prot) {
            super(prot, prot);
        }

        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public long entry(String name) throws BlockException, TException {
            // Index 0 is entry_args' only field, name (id 1); sendBase writes it as a call message
            // for "entry".
            sendBase("entry", new entry_args().set(0, name));
            return receiveId("entry");
        }

        @Override
        public long httpEntry(SentinelHttpRequest request) throws BlockException, TException {
            sendBase("httpEntry", new httpEntry_args().set(0, request));
            return receiveId("httpEntry");
        }

        @Override
        public void close(long id) throws TException {
            // One-way: nothing is read back, so close returns once the call is written and the
            // client never learns whether the id was known.
            sendBaseOneway("close", new close_args().set(0, id));
        }

        /**
         * Reply handling shared by entry and httpEntry: receiveBase reads the reply into an
         * id_result. Index 0 (success, id 0) is checked before index 1 (blockException, id 1), and
         * a reply that carries neither becomes a MISSING_RESULT TApplicationException.
         */
        private long receiveId(String method) throws TException {
            id_result result = new id_result();
            receiveBase(result, method);
            if (result.get(0) != null) {
                return (Long) result.get(0);
            }
            if (result.get(1) != null) {
                throw (BlockException) result.get(1);
            }
            throw new TApplicationException(TApplicationException.MISSING_RESULT, method + " failed: unknown result");
        }
    }

    public static class Processor<I extends Iface> extends TBaseProcessor<I> implements TProcessor {

        public Processor(I iface) {
            // Each Processor gets a fresh map keyed by method name, which TBaseProcessor uses to
            // dispatch incoming calls.
            super(iface, getProcessMap());
        }

        private static <I extends Iface> Map<String, ProcessFunction<I, ? extends TBase>> getProcessMap() {
            Map<String, ProcessFunction<I, ? extends TBase>> processMap = new HashMap<>();
            processMap.put("entry", new IdFunction<I, entry_args>("entry") {
                @Override
                public entry_args getEmptyArgsInstance() {
                    return new entry_args();
                }

                @Override
                long call(I iface, entry_args args) throws TException {
                    // The cast matches the declared field: entry_args holds name as a String read
                    // from a STRING field.
                    return iface.entry((String) args.get(0));
                }
            });
            processMap.put("httpEntry", new IdFunction<I, httpEntry_args>("httpEntry") {
                @Override
                public httpEntry_args getEmptyArgsInstance() {
                    return new httpEntry_args();
                }

                @Override
                long call(I iface, httpEntry_args args) throws TException {
                    return iface.httpEntry((SentinelHttpRequest) args.get(0));
                }
            });
            // close stays a plain ProcessFunction because no reply is sent: isOneway is true and
            // getResult returns null.
            processMap.put("close", new ProcessFunction<I, close_args>("close") {
                @Override
                public close_args getEmptyArgsInstance() {
                    return new close_args();
                }

                @Override
                protected boolean isOneway() {
                    return true;
                }

                @Override
                public TBase getResult(I iface, close_args args) throws TException {
                    Long id = (Long) args.get(0);
                    // A close call whose id field was missing arrives as null and is passed on as
                    // 0.
                    iface.close(id == null ? 0L : id);
                    return null;
                }
            });
            return processMap;
        }

        /**
         * entry and httpEntry: the id, or the declared BlockException, goes back in the result.
         */
        private abstract static class IdFunction<I extends Iface, A extends Struct<A>> extends ProcessFunction<I, A> {

            /**
             * methodName is the key this function is registered under in the process map.
             */
            IdFunction(String methodName) {
                super(methodName);
            }

            /**
             * Subclasses only unpack their args and call the matching Iface method; building the
             * result stays here.
             */
            abstract long call(I iface, A args) throws TException;

            @Override
            protected boolean isOneway() {
                return false;
            }

            /**
             * A BlockException is stored in result field 1 so that receiveId on the client
             * rethrows it; any other TException is not caught here and leaves getResult.
             */
            @Override
            public TBase getResult(I iface, A args) throws TException {
                id_result result = new id_result();
                try {
                    result.set(0, call(iface, args));
                } catch (BlockException ex) {
                    result.set(1, ex);
                }
                return result;
            }
        }
    }

    /**
     * A field of the argument and result structs.
     */
    public static final class Field implements TFieldIdEnum {
        /**
         * Holds name, wire type and id in one TField, which read uses to check the type and write
         * uses as the field header.
         */
        final TField desc;

        Field(String name, byte type, int id) {
            this.desc = new TField(name, type, (short) id);
        }

        @Override
        public short getThriftFieldId() {
            return desc.id;
        }

        @Override
        public String getFieldName() {
            return desc.name;
        }
    }

    /**
     * Argument or result struct: strings, i64 and the structs of sentinel_client.thrift, unset
     * fields are null.
     */
    public abstract static class Struct<T extends Struct<T>> implements TBase<T, Field> {
        private static final long serialVersionUID = 1L;

        private final String name;
        /**
         * fields and values are parallel arrays: values[i] holds the value of fields[i], and null
         * means unset.
         */
        private final Field[] fields;
        private final Object[] values;

        Struct(String name, Field... fields) {
            this.name = name;
            this.fields = fields;
            this.values = new Object[fields.length];
        }

        abstract T newInstance();

        /**
         * Positional setter in declaration order that returns this for chaining, as in new
         * entry_args().set(0, name); nothing checks the value, so it must be a String, Long or the
         * struct that fits the field's wire type for write to emit it correctly.
         */
        @SuppressWarnings("unchecked")
        public T set(int index, Object value) {
            values[index] = value;
            return (T) this;
        }

        public Object get(int index) {
            return values[index];
        }

        /**
         * Field does not override equals, so this finds a field by identity: only Field objects of
         * this very instance, such as those fieldForId returns, are found.
         */
        private int indexOf(Field field) {
            return Arrays.asList(fields).indexOf(field);
        }

        @Override
        public Field fieldForId(int fieldId) {
            for (Field field : fields) {
                if (field.desc.id == fieldId) {
                    return field;
                }
            }
            return null;
        }

        @Override
        public boolean isSet(Field field) {
            return getFieldValue(field) != null;
        }

        @Override
        public Object getFieldValue(Field field) {
            return values[indexOf(field)];
        }

        @Override
        public void setFieldValue(Field field, Object value) {
            values[indexOf(field)] = value;
        }

        /**
         * Nested TBase values are copied through their own deepCopy; Strings and Longs are
         * immutable and are shared.
         */
        @Override
        public T deepCopy() {
            T copy = newInstance();
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                copy.set(i, value instanceof TBase ? ((TBase<?, ?>) value).deepCopy() : value);
            }
            return copy;
        }

        @Override
        public void clear() {
            Arrays.fill(values, null);
        }

        @Override
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField read = iprot.readFieldBegin();
                if (read.type == TType.STOP) {
                    break;
                }
                // A field is stored only when its id is known and its wire type matches the
                // declared one; anything else is skipped, so an id 1 sent as I32 to close_args
                // leaves its value untouched.
                Field field = fieldForId(read.id);
                if (field == null || field.desc.type != read.type) {
                    TProtocolUtil.skip(iprot, read.type);
                } else if (read.type == TType.STRING) {
                    values[indexOf(field)] = iprot.readString();
                } else if (read.type == TType.I64) {
                    values[indexOf(field)] = iprot.readI64();
                } else {
                    // The struct-typed fields are httpEntry_args.request and
                    // id_result.blockException, so the field name picks the class: "request" reads
                    // a SentinelHttpRequest, and any other struct field reads a BlockException.
                    TBase<?, ?> struct = "request".equals(field.desc.name) ? new SentinelHttpRequest() : new BlockException();
                    struct.read(iprot);
                    values[indexOf(field)] = struct;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        @Override
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct(name));
            for (int i = 0; i < fields.length; i++) {
                Object value = values[i];
                // Unset fields are left out, and the rest go out in declaration order.
                if (value == null) {
                    continue;
                }
                oprot.writeFieldBegin(fields[i].desc);
                if (value instanceof String) {
                    oprot.writeString((String) value);
                } else if (value instanceof Long) {
                    oprot.writeI64((Long) value);
                } else {
                    ((TBase<?, ?>) value).write(oprot);
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        @Override
        @SuppressWarnings("unchecked")
        public int compareTo(T other) {
            for (int i = 0; i < values.length; i++) {
                Comparable<Object> a = (Comparable<Object>) values[i];
                Object b = other.get(i);
                // Compares field by field in declaration order, null before non-null, and stops at
                // the first difference; the Comparable cast holds for String, Long and the two
                // client structs, which are TBase.
                int result = a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : a.compareTo(b);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

        @Override
        public boolean equals(Object that) {
            // Requires the exact same subclass, so an entry_args and a close_args are never equal
            // even if their values match; Arrays.equals and Arrays.hashCode keep equals and
            // hashCode in step.
            return that != null && that.getClass() == getClass() && Arrays.equals(values, ((Struct<?>) that).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < fields.length; i++) {
                // Unset fields print as null, for example id_result(success:7,
                // blockException:null).
                sb.append(i == 0 ? "" : ", ").append(fields[i].desc.name).append(':').append(values[i]);
            }
            return sb.append(')').toString();
        }
    }

    public static class entry_args extends Struct<entry_args> {
        private static final long serialVersionUID = 1L;

        public entry_args() {
            // Each instance builds its own Field objects, so field lookup by identity works only
            // within that instance.
            super("entry_args", new Field("name", TType.STRING, 1));
        }

        @Override
        entry_args newInstance() {
            return new entry_args();
        }
    }

    public static class httpEntry_args extends Struct<httpEntry_args> {
        private static final long serialVersionUID = 1L;

        public httpEntry_args() {
            super("httpEntry_args", new Field("request", TType.STRUCT, 1));
        }

        @Override
        httpEntry_args newInstance() {
            return new httpEntry_args();
        }
    }

    public static class close_args extends Struct<close_args> {
        private static final long serialVersionUID = 1L;

        public close_args() {
            super("close_args", new Field("id", TType.I64, 1));
        }

        @Override
        close_args newInstance() {
            return new close_args();
        }
    }

    /**
     * Result of entry and httpEntry (entry_result and httpEntry_result have the same fields).
     */
    public static class id_result extends Struct<id_result> {
        private static final long serialVersionUID = 1L;

        public id_result() {
            // Thrift uses id 0 for a call's return value; the declared exception takes id 1,
            // matching indexes 0 and 1 that receiveId and IdFunction use.
            super("id_result", new Field("success", TType.I64, 0), new Field("blockException", TType.STRUCT, 1));
        }

        @Override
        id_result newInstance() {
            return new id_result();
        }
    }
}
