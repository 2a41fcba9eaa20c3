/*
 * Maps upper-cased Redis command names to parsers that tell which arguments are keys. The map is
 * filled once in the static initializer. One parser instance is shared by every command registered
 * with it and across threads, which holds because the parsers shown keep only final fields.
 * getParser upper-cases with Locale.ROOT, so the lookup does not depend on the default locale.
 */
package com.alibaba.csp.pts.util.redis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parser of a Redis command, by name in any case. Commands that are not listed (connection,
 * server and cluster commands, and any unknown one) get a parser that finds no keys, so nothing
 * but a known key is ever rewritten.
 */
public final class CommandParserFactory {

    /**
     * Built with no positions, so it always returns an empty key list.
     */
    private static final CommandParser NO_KEY = new KeyPositionCommandParser();

    private static final Map<String, CommandParser> PARSERS = new HashMap<String, CommandParser>();

    static {
        // The key is only at index 0; any further arguments are values, fields or options.
        register(new KeyPositionCommandParser(0),
            // strings
            "GET", "SET", "SETNX", "SETEX", "PSETEX", "GETSET", "GETDEL", "GETEX", "APPEND", "INCR", "DECR",
            "INCRBY", "DECRBY", "INCRBYFLOAT", "STRLEN", "SETRANGE", "GETRANGE", "SUBSTR", "SETBIT", "GETBIT",
            "BITCOUNT", "BITPOS", "BITFIELD", "BITFIELD_RO",
            // keys
            "EXPIRE", "PEXPIRE", "EXPIREAT", "PEXPIREAT", "EXPIRETIME", "PEXPIRETIME", "TTL", "PTTL", "PERSIST",
            "TYPE", "DUMP", "RESTORE", "MOVE",
            // hashes
            "HSET", "HSETNX", "HGET", "HMSET", "HMGET", "HDEL", "HEXISTS", "HGETALL", "HKEYS", "HVALS", "HLEN",
            "HINCRBY", "HINCRBYFLOAT", "HSTRLEN", "HSCAN", "HRANDFIELD",
            // lists
            "LPUSH", "RPUSH", "LPUSHX", "RPUSHX", "LPOP", "RPOP", "LLEN", "LRANGE", "LINDEX", "LSET", "LREM",
            "LTRIM", "LINSERT", "LPOS",
            // sets
            "SADD", "SREM", "SMEMBERS", "SISMEMBER", "SMISMEMBER", "SCARD", "SPOP", "SRANDMEMBER", "SSCAN",
            // sorted sets
            "ZADD", "ZREM", "ZRANGE", "ZREVRANGE", "ZRANGEBYSCORE", "ZREVRANGEBYSCORE", "ZRANK", "ZREVRANK",
            "ZSCORE", "ZMSCORE", "ZCARD", "ZCOUNT", "ZINCRBY", "ZREMRANGEBYRANK", "ZREMRANGEBYSCORE",
            "ZRANGEBYLEX", "ZREVRANGEBYLEX", "ZLEXCOUNT", "ZREMRANGEBYLEX", "ZSCAN", "ZPOPMIN", "ZPOPMAX",
            "ZRANDMEMBER",
            // hyperloglog, geo, streams
            "PFADD", "GEOADD", "GEODIST", "GEOHASH", "GEOPOS", "GEOSEARCH", "GEORADIUS_RO", "GEORADIUSBYMEMBER_RO",
            "XADD", "XLEN", "XRANGE", "XREVRANGE", "XDEL", "XTRIM", "XACK", "XCLAIM", "XAUTOCLAIM", "XPENDING",
            "XSETID", "SORT_RO");
        // Source and destination keys are at 0 and 1; BRPOPLPUSH and BLMOVE keep their timeout at
        // the end, outside both.
        register(new KeyPositionCommandParser(0, 1),
            "RENAME", "RENAMENX", "RPOPLPUSH", "BRPOPLPUSH", "LMOVE", "BLMOVE", "SMOVE", "COPY", "ZRANGESTORE",
            "GEOSEARCHSTORE");
        // subcommand first, then the key: OBJECT ENCODING key, XINFO STREAM key, XGROUP CREATE key ...
        register(new KeyPositionCommandParser(1), "OBJECT", "XINFO", "XGROUP");
        // Every argument is a key, e.g. DEL a b c gives 0, 1 and 2.
        register(new KeyRangeCommandParser(0, 0),
            "DEL", "UNLINK", "EXISTS", "TOUCH", "MGET", "WATCH", "SINTER", "SUNION", "SDIFF", "SINTERSTORE",
            "SUNIONSTORE", "SDIFFSTORE", "PFCOUNT", "PFMERGE");
        // All arguments but the last one, the timeout, are keys: BLPOP a b 5 gives 0 and 1.
        register(new KeyRangeCommandParser(0, 1), "BLPOP", "BRPOP", "BZPOPMIN", "BZPOPMAX");
        // In BITOP AND dest k1 k2, the operation at 0 is skipped.
        register(new KeyRangeCommandParser(1, 0), "BITOP");
        register(new KeyValueCommandParser(), "MSET", "MSETNX");
        // The key count is at index 1: EVAL script 2 k1 k2 arg gives 2 and 3. BLMPOP has its
        // timeout at 0.
        register(new NumKeysCommandParser(1), "EVAL", "EVALSHA", "EVAL_RO", "EVALSHA_RO", "FCALL", "FCALL_RO",
            "BLMPOP", "BZMPOP");
        // The destination is at 0 and the count at 1, e.g. ZUNIONSTORE d 2 a b gives 0, 2 and 3.
        register(new NumKeysCommandParser(1, 0), "ZUNIONSTORE", "ZINTERSTORE", "ZDIFFSTORE");
        // The count is at 0, e.g. ZINTER 2 a b gives 1 and 2.
        register(new NumKeysCommandParser(0), "ZUNION", "ZINTER", "ZDIFF", "ZINTERCARD", "SINTERCARD", "LMPOP",
            "ZMPOP");
        register(new OptionKeyCommandParser(), "SORT", "GEORADIUS", "GEORADIUSBYMEMBER");
        register(new StreamsCommandParser(), "XREAD", "XREADGROUP");
    }

    private CommandParserFactory() {
    }

    /**
     * A name registered twice keeps the later parser.
     */
    private static void register(CommandParser parser, String... commands) {
        for (String command : commands) {
            PARSERS.put(command, parser);
        }
    }

    /**
     * Never null.
     */
    public static CommandParser getParser(String command) {
        if (command == null) {
            return NO_KEY;
        }
        CommandParser parser = PARSERS.get(command.toUpperCase(Locale.ROOT));
        return parser == null ? NO_KEY : parser;
    }
}
