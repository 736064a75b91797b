package com.elvalio.app.model.preferences;

/**
 * Version of a definitions document, as the server sends it. Kept with the definitions and sent
 * back as it came; nothing reads its fields.
 */
class ConfigVersion {

}
