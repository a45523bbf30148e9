// Stand-in for the vendor SDK's parse result (outside code, not served by any registry): the common base of
// what the SDK parses a response into (the config tree ConfigNode, a response body).
package com.c.a.model;

public abstract class ParseResult {
}
