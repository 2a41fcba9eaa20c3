/*
 * Turns a reflective call to an intercepted Jedis method into a JedisCommand that holds a command
 * name, the keys the call touches and, for some writes, values. Each constant is named after the
 * method it handles and overrides getJedisCommand, which takes the Method and its raw argument
 * array. Most constants pass both to a JedisUtils helper picked by where the key, fields or value
 * sit among the arguments. A few read the arguments themselves and fill or amend the name, keys
 * and values fields. Several reuse another constant's mapping; a null result means the call shape
 * is not described, and an argument count that cannot be read throws IllegalArgumentException.
 */
package com.alibaba.csp.sentinel.adapter.redis.jedis;

import com.alibaba.csp.sentinel.adapter.redis.jedis.JedisUtils.JedisCommand;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps intercepted Jedis methods to the command keys and values they touch.
 */
enum JedisMethodEnum {

    // ================ key ================

    del {
        // Accepts two shapes: one plain key, or one argument that is itself an array, which is
        // what a varargs call arrives as through reflection. For example, a varargs del("a", "b")
        // reaches here as the single element Object[]{"a","b"}, which becomes keys as it is. A
        // single-key call with "a" gives keys {"a"}.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            // The name comes from JedisUtils for this call's method, and keys is filled in below
            // from the arguments.
            JedisCommand jedisCommand = JedisUtils.getJedisCommandName(method, methodArguments);
            if (methodArguments.length == 1) {
                // The null check stops getClass from failing on a null argument; a null argument
                // falls to the else branch and is wrapped as a one-element array holding null.
                if (methodArguments[0] != null && methodArguments[0].getClass().isArray()) {
                    jedisCommand.keys = (Object[]) methodArguments[0];
                } else {
                    jedisCommand.keys = new Object[]{methodArguments[0]};
                }
            } else {
                // Zero arguments, or more than one, is not a shape this mapping reads, so the call
                // fails instead of reporting wrong keys.
                throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(methodArguments));
            }
            return jedisCommand;
        }
    },

    /**
     * Takes the same single-key or key-array arguments as del, so del's mapping is reused. The
     * Method passed on is this call's own, not del's.
     */
    exists {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return del.getJedisCommand(method, methodArguments);
        }
    },

    /**
     * From expire through persist, every constant records only the key through getJedisCommandKey.
     * Seconds, timestamps and other trailing arguments are not read in this enum.
     */
    expire {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    // Similar to expire
    expireAt {
        // Timestamp variant of expire; the extraction is identical.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * The millisecond expiry and TTL variants below keep the same key-only extraction as their
     * second-based counterparts.
     */
    pexpire {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    pexpireAt {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    ttl {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    pttl {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    persist {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    // ================ string ================

    set {
        // The last argument to getJedisCommandKeyValue is the index of the value among the
        // arguments. For set("k", "v") that is index 1, right after the key.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValue(method, methodArguments, 1);
        }
    },

    /**
     * Key then value, so the value index is 1, as for set.
     */
    setnx {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValue(method, methodArguments, 1);
        }
    },

    /**
     * setex and psetex place the expiry between key and value, so the value is at index 2. For
     * example, setex("k", 60, "v") makes "v" the value.
     */
    setex {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValue(method, methodArguments, 2);
        }
    },

    psetex {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValue(method, methodArguments, 2);
        }
    },

    /**
     * Key then new value, so the value index is 1 again.
     */
    getSet {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValue(method, methodArguments, 1);
        }
    },

    /**
     * From append through incrByFloat only the key is recorded; the appended text or the increment
     * is not given a value index here.
     */
    append {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    decr {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    decrBy {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    get {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    getrange {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    incr {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    incrBy {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    incrByFloat {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    // ================ mset ================

    mset {
        // mset and msetnx carry keys and values together in one argument list, so they use the
        // helper that gets the whole list to extract both.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValues(method, methodArguments);
        }
    },

    msetnx {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyValues(method, methodArguments);
        }
    },

    /**
     * Only keys are extracted; mget carries no values.
     */
    mget {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeys(method, methodArguments);
        }
    },

    // ================ list ================

    lpush {
        // The push commands take a key followed by elements, so they use the key-plus-fields
        // helper. sadd, srem, hmget, hdel and zrem below do the same.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    lpushx {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    rpush {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    rpushx {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * Pops read only the key.
     */
    lpop {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    rpop {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * Handles rpoplpush(source, destination). The source comes from getJedisCommandKey, and the
     * destination is appended to the name JedisUtils produced, after a space. Two calls with the
     * same source but different destinations therefore get different names.
     */
    rpoplpush {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            JedisCommand jedisCommand = JedisUtils.getJedisCommandKey(method, methodArguments);
            // Only the two-argument form is read; any other count throws.
            if (methodArguments.length == 2) {
                jedisCommand.name += " " + methodArguments[1];
            } else {
                throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(methodArguments));
            }
            return jedisCommand;
        }
    },

    /**
     * Index lookup records only the key; the index is not read here.
     */
    lindex {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * Handles lrem(key, count, value): the element being removed sits after the count, at index 2.
     */
    lrem {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 2);
        }
    },

    llen {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * Handles linsert(key, where, pivot, value): the inserted value is the fourth argument, at
     * index 3.
     */
    linsert {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 3);
        }
    },

    /**
     * Handles lset(key, index, value): the new value is at index 2.
     */
    lset {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 2);
        }
    },

    /**
     * lrange and ltrim record only the key; the range bounds are not read.
     */
    lrange {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    ltrim {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * A two-argument call returns null, so that form is not described. Any other form must pass
     * one array whose last element is the timeout. The name is fetched before these checks, so it
     * is computed even when the call returns null or throws.
     */
    blpop {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            JedisCommand jedisCommand = JedisUtils.getJedisCommandName(method, methodArguments);
            if (methodArguments.length == 2) {
                return null;
            }
            // For example, an array {"a", "b", "5"} gives keys {"a", "b"}. An empty array makes
            // copyOfRange throw, because the end index would be -1.
            if (methodArguments[0] != null && methodArguments[0].getClass().isArray()) {
                // The last element is the timeout, all others are keys
                Object[] keys = (Object[]) methodArguments[0];
                jedisCommand.keys = Arrays.copyOfRange(keys, 0, keys.length - 1);
            } else {
                // A null or non-array first argument cannot be split into keys and timeout, so the
                // call fails.
                throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(methodArguments));
            }
            return jedisCommand;
        }
    },

    /**
     * Same argument layout as blpop, so blpop's mapping is reused.
     */
    brpop {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return blpop.getJedisCommand(method, methodArguments);
        }
    },

    // ================ set ================

    sadd {
        /**
         * The first one is the key, just like lpush.
         */
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * sinter, sunion and sdiff take only set keys, so every argument goes through
     * getJedisCommandKeys.
     */
    sinter {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeys(method, methodArguments);
        }
    },

    sunion {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeys(method, methodArguments);
        }
    },

    sdiff {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeys(method, methodArguments);
        }
    },

    /**
     * The store variants put the destination first and the source sets after it. They go through
     * the key-plus-fields helper, the same way push commands do with a key and its elements.
     */
    sinterstore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    sunionstore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    sdiffstore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * smembers through scard record only the key.
     */
    smembers {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    spop {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    srandmember {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    scard {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    srem {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * Handles smove(source, destination, member). The destination is appended to the name after a
     * space, and keys is overwritten with the member alone. For example, smove("s1", "s2", "m")
     * appends " s2" to the name and sets keys to {"m"}.
     */
    smove {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            JedisCommand jedisCommand = JedisUtils.getJedisCommandKey(method, methodArguments);
            // Only the three-argument form is read; other counts throw.
            if (methodArguments.length == 3) {
                jedisCommand.name += " " + methodArguments[1];
                jedisCommand.keys = new Object[]{methodArguments[2]};
            } else {
                throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(methodArguments));
            }
            return jedisCommand;
        }
    },

    /**
     * The member tested is at index 1, after the key.
     */
    sismember {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 1);
        }
    },

    // ================ hash ================

    hset {
        // Reads two shapes: (key, Map of fields) and (key, field, value). Each value is recorded
        // as field@value so it stays paired with its field. For example, a map {a=1, b=2} gives
        // keys {a, b} and values {a@1, b@2}, and ("h", "a", "1") gives keys {a} and values {a@1}.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            // Whatever keys getJedisCommandKey sets is overwritten below by the field names.
            JedisCommand jedisCommand = JedisUtils.getJedisCommandKey(method, methodArguments);
            // The Map check comes first, so a two-argument call whose second argument is not a Map
            // falls through to the error branch.
            if (methodArguments.length == 2 && methodArguments[1] instanceof Map) {
                Map<?, ?> fieldMap = (Map<?, ?>) methodArguments[1];
                // Both lists follow the map's own iteration order, which keeps each field at the
                // same index as its field@value entry.
                List<Object> fieldList = new ArrayList<>(fieldMap.size());
                List<Object> fieldValueList = new ArrayList<>(fieldMap.size());

                Iterator<? extends Map.Entry<?, ?>> iterator = fieldMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<?, ?> entry = iterator.next();
                    fieldList.add(entry.getKey());
                    fieldValueList.add(entry.getKey() + "@" + entry.getValue());
                }
                jedisCommand.keys = fieldList.toArray();
                jedisCommand.values = fieldValueList.toArray();
            } else if (methodArguments.length == 3) {
                jedisCommand.keys = new Object[]{methodArguments[1]};
                jedisCommand.values = new Object[]{methodArguments[1] + "@" + methodArguments[2]};
            } else {
                // Any other argument count, or a two-argument call without a Map, throws.
                throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(methodArguments));
            }
            return jedisCommand;
        }
    },

    /**
     * The field is at index 1, after the hash key.
     */
    hget {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 1);
        }

    },

    /**
     * Same (key, field, value) shape as hset's three-argument branch, so hset's mapping is reused.
     */
    hsetnx {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return hset.getJedisCommand(method, methodArguments);
        }
    },

    /**
     * Calls with (key, Map) match hset's map branch, so every field is recorded.
     */
    hmset {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return hset.getJedisCommand(method, methodArguments);
        }
    },

    hmget {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * Handles (key, field, increment) through hset's three-argument branch, so values holds
     * field@increment; an increment of 5 on field f gives f@5. hincrByFloat does the same.
     */
    hincrBy {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return hset.getJedisCommand(method, methodArguments);
        }
    },

    hincrByFloat {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return hset.getJedisCommand(method, methodArguments);
        }
    },

    /**
     * The field checked is at index 1.
     */
    hexists {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 1);
        }
    },

    hdel {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * hlen through hgetAll record only the hash key.
     */
    hlen {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    hkeys {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    hvals {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    hgetAll {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * The field measured is at index 1.
     */
    hstrlen {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyField(method, methodArguments, 1);
        }
    },

    // ================ zset ================

    zadd {
        // A Map at index 1 supplies the members as its key set. Otherwise the member is at index
        // 2, after key and score, and any trailing arguments are ignored. For example, ("z", 1.0,
        // "m") gives keys {"m"}. The Map test runs first, so a Map call with extra trailing
        // arguments still takes the map branch.
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            JedisCommand jedisCommand = JedisUtils.getJedisCommandKey(method, methodArguments);
            if (methodArguments.length > 1 && methodArguments[1] instanceof Map) {
                Map<?, ?> fieldMap = (Map<?, ?>) methodArguments[1];
                // The keys array follows the map's key-set iteration order.
                jedisCommand.keys = fieldMap.keySet().toArray();
            } else if (methodArguments.length > 2) {
                jedisCommand.keys = new Object[]{methodArguments[2]};
            } else {
                // One argument, or two without a Map, leaves no member to record, so the call
                // throws.
                throw new IllegalArgumentException("Unknown arguments: " + Arrays.toString(methodArguments));
            }
            return jedisCommand;
        }
    },

    zrem {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKeyFields(method, methodArguments);
        }
    },

    /**
     * From zcard through zinterstore only the first-position key is passed through. Ranks, scores,
     * ranges and extra set keys are not read in this enum.
     */
    zcard {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrank {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrevrank {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zscore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zlexcount {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zincrby {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zremrangeByLex {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zremrangeByRank {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zremrangeByScore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zcount {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrange {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrevrange {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrangeByLex {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrevrangeByLex {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrevrangeByScore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zrangeByScore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zunionstore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zinterstore {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    zscan {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            // Returns null for the two-argument form only; longer zscan calls are recorded by key
            // below.
            if (methodArguments.length == 2) {
                // Ignore method: zscan(String key, String cursor)
                return null;
            }
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    },

    /**
     * Only the key is recorded; sort options are not read.
     */
    sort {
        @Override
        JedisCommand getJedisCommand(Method method, Object[] methodArguments) {
            return JedisUtils.getJedisCommandKey(method, methodArguments);
        }
    };


    // ================ abstract ================

    abstract JedisCommand getJedisCommand(Method method, Object[] methodArguments);
}
