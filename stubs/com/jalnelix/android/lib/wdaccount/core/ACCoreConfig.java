// Stands in for the account SDK's ACCoreConfig.
package com.jalnelix.android.lib.wdaccount.core;

import com.jalnelix.android.lib.wdaccount.core.network.ACNetworkManager;

public class ACCoreConfig {
    private static final ACCoreConfig INSTANCE = new ACCoreConfig();
    private final ACNetworkManager networkManager = new ACNetworkManager();

    public static ACCoreConfig getInstance() {
        return INSTANCE;
    }

    public ACNetworkManager getNetworkManager() {
        return networkManager;
    }
}
