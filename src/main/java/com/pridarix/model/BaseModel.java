/*
 * Empty abstract base type with no fields or methods to inherit.
 */
package com.pridarix.model;

public abstract class BaseModel {

}
