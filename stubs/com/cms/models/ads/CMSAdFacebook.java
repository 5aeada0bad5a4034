/*
 * Stand-in for the maker's ad and consent library (com.cms), which no registry serves: a native
 * ad of one network, used by the screens only as a type.
 */
package com.cms.models.ads;

public abstract class CMSAdFacebook extends CMSAd {
}
