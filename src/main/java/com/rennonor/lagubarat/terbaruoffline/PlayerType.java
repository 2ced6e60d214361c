/*
 * A plain two-value enum with no fields or methods.
 */
package com.rennonor.lagubarat.terbaruoffline;

/** Whether the player streams remote tracks or plays local files. */
public enum PlayerType {
    STREAM,
    LOCAL
}
