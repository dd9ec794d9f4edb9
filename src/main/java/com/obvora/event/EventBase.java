/*
 * Root type for events, with no members of its own.
 */
package com.obvora.event;

public abstract class EventBase {
}
