/*
 * Passed to fetchCustomSetting to choose which contact it returns.
 */
package model;

/**
 * Which customer-service contact: IN reads "service_qq", OUT reads "service_qq_w".
 */
public enum ServiceType {
    IN, OUT
}
