/*
 * Generic type built from a size; it stores no state and offers no methods.
 */
package com.fenlanix.voip.util;

import java.util.ArrayList;

public class BoundedList<T> {

    public BoundedList(int maxSize) {
        new ArrayList<>(maxSize);
    }
}
