package com.draroza.base.prefs;

import com.draroza.base.db.Entity;

/**
 * Preference DB plain Data Object
 */
public final class PreferenceRow extends Entity {
    String id;
    String value;
}
