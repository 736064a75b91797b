/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvalio.app.model.preferences;

public class Dashboard {

}
