/*
 * DeviceConfigClient.submitField sends the constant's name() as the field value.
 */
package com.norratia.android.server.data.types;

/**
 * A profile field the server checks before an account is created.
 */
public enum FieldType {
    USERNAME,
    EMAIL,
    PASSWORD,
}
