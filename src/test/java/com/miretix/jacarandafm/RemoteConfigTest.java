package com.miretix.jacarandafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppConfig;
import stubs.server.CasServer;
import stubs.server.S3Server;

/** J3: the config is fetched when the service starts, and its values reach their users. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest
{
    @Test
    public void configFetchedAtStartReachesItsUsers() throws Exception
    {
        AppConfig.values.put("adUnitId", "ad-unit-from-config");
        PreferenceUtils.setWizardCompleted(RuntimeEnvironment.getApplication());
        Launcher.launch();

        Config config = StreamApplication.getConfig();
        assertTrue(config.isConfigRetrieved());
        assertEquals("ad-unit-from-config", PreferenceUtils.getAdUnitId(RuntimeEnvironment.getApplication()));
        assertEquals(CasServer.TOKEN, config.getAuthToken());
        assertEquals(CasServer.SOURCE_ID, config.getCasSourceId());
        assertEquals(S3Server.BUCKET, config.getS3BucketName());
        assertEquals(0, StreamApplication.getConfigLock.getCount());
    }
}
