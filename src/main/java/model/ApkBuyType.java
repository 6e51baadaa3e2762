/*
 * Purchase-type values passed to AppTypeListener.onApkBuyTypeChanged, with UNKNOWN at ordinal 0.
 */
package model;

/**
 * Stored by ordinal: keep the order.
 */
public enum ApkBuyType {
    UNKNOWN, Y
}
