/* Plain stand-in for Google Play services' API key type (not on Maven Central); see AppIndex. */
package com.google.android.gms.common.api;

/**
 * Empty and not generic, unlike Play services' Api<O>.
 */
public final class Api {
}
