package com.elvalio.app.model.preferences;

/**
 * An activity type's indoor or outdoor cycle choice, as its definition carries it. Kept with the
 * definition; nothing reads its fields.
 */
class CycleSetting {

}
