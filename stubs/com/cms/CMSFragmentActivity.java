/*
 * Stand-in for the maker's ad and consent library (com.cms), which no registry serves: the base
 * of the screens built on fragments, with the same callbacks as CMSActivity.
 */
package com.cms;

public class CMSFragmentActivity extends CMSActivity {
}
