package com.draroza.base.prefs;

import com.draroza.base.db.DataObject;

/**
 * Preference DB plain Data Object
 */
public final class PreferenceRow extends DataObject {
    String id;
    String value;
}
