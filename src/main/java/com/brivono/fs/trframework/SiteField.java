/*
 * Enumerates site attribute names, from id through images.
 */
package com.brivono.fs.trframework;

public enum SiteField {
    id,
    name,
    systemCode,
    address,
    webUrl,
    email,
    phone,
    IsInventoryOwner,
    MeteringRequired,
    logoPath,
    images;
}
