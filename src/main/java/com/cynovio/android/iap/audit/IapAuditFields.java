/*
 * Empty base type; the protected constructor leaves instantiation to subclasses and the package.
 */
package com.cynovio.android.iap.audit;

/**
 * Base of the audit log field keys; each store layer adds its own keys in a subclass.
 */
public class IapAuditFields {

    protected IapAuditFields() {
    }
}
