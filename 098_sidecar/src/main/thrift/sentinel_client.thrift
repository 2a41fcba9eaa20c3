/*
 * Types the nginx Sentinel module exchanges with the Sentinel sidecar.
 * The Java classes in com.alibaba.csp.sentinel.sidecar.client are written for libthrift 0.13
 * after this file (the Debian thrift compiler, 0.17, emits code for a newer runtime).
 */
namespace java com.alibaba.csp.sentinel.sidecar.client

struct SentinelHttpRequest {
  1: string host,
  2: string path,
  /* the path the client asked for, before nginx rewrote it; unset means the same as path */
  3: optional string clientRequestPath
}

/* the request was blocked by a Sentinel rule */
exception BlockException {
  1: string ruleLimitApp,
  2: string message
}
