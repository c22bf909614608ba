/*
 * Writes a properties file that names only the service and talk servers, points the SETTING
 * property at it and reinitialises ServerList. The checks show trailing slashes dropped and the
 * unlisted function server falling back to the service address.
 */
package mong.moptt;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The server list named by the setting chooses the app's servers. */
public class ServerListTest {
    @After
    public void clearSetting() {
        // Clearing the property and reinitialising after each test keeps the temp list from
        // carrying into later tests in the same JVM.
        System.clearProperty(ServerList.SETTING);
        ServerList.initialize(null);
    }

    @Test
    public void theListNamedBySettingChoosesServersAndUnlistedOnesFallBackToTheService() throws Exception {
        File list = File.createTempFile("servers", ".properties");
        Files.writeString(list.toPath(), "service=http://127.0.0.1:8096/\ntalk=http://127.0.0.1:8097\n");
        System.setProperty(ServerList.SETTING, list.getPath());

        ServerList.initialize(null);

        assertEquals("http://127.0.0.1:8096", ServerList.getInstance().getServiceServer());
        assertEquals("http://127.0.0.1:8097", ServerList.getInstance().getTalkServer());
        assertEquals("http://127.0.0.1:8096", ServerList.getInstance().getFunctionServer());
    }
}
