/*
 * Empty base type that bounds what TableDao's mappers and fillers handle.
 */
package com.draroza.base.db;

public abstract class Entity {
}
