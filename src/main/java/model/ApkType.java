/*
 * App-type values passed to AppTypeListener. While the value stays UNKNOWN the SDK keeps retrying
 * the query.
 */
package model;

/**
 * Stored by ordinal: keep the order.
 */
public enum ApkType {
    UNKNOWN, N, Y
}
