/*
 * RPC service of the Sentinel sidecar. Each call travels in one frame:
 * 4-byte length (native byte order, not counting itself), 4-byte header size (native order),
 * header bytes (echoed back unchanged in the reply frame), then the Thrift binary message.
 * A header size of 0 marks a one-way message, which gets no reply frame.
 * The Java classes in com.alibaba.csp.sentinel.sidecar.rpc are written for libthrift 0.13
 * after this file.
 */
include "sentinel_client.thrift"

namespace java com.alibaba.csp.sentinel.sidecar.rpc

service SentinelRpc {
  /* enters resource `name`; answers the entry id to close */
  i64 entry(1: string name) throws (1: sentinel_client.BlockException blockException),

  /* names the request by the HTTP API definitions and enters it; 0 when no resource applies */
  i64 httpEntry(1: sentinel_client.SentinelHttpRequest request) throws (1: sentinel_client.BlockException blockException),

  /* exits the entry with this id */
  oneway void close(1: i64 id)
}
