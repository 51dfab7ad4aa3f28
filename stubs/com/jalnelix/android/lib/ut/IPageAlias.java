// Stand-in for the analytics library's page-alias interface: a page object names itself with its spm.
package com.jalnelix.android.lib.ut;

public interface IPageAlias {
    String spm();
}
