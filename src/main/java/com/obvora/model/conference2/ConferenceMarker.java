/*
 * An empty marker interface; it declares no methods to implement.
 */
package com.obvora.model.conference2;

public interface ConferenceMarker {}
