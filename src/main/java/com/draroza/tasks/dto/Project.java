/*
 * Database entity for a project: id, name, color and an order value.
 */
package com.draroza.tasks.dto;

import com.draroza.base.db.Entity;

public final class Project extends Entity {
    public long id;
    public String name;
    public int color;
    public int order;
}
