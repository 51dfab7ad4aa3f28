// Stand-in for the analytics library's marker interface for containers that opt out of automatic page tracking.
package com.jalnelix.android.lib.ut;

public interface IForbidPage {
}
