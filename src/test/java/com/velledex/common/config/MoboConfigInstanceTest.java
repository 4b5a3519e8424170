package com.velledex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MoboConfigInstanceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File binDir;

    @Before
    public void setUp() throws IOException {
        binDir = TestConfigs.prepare(tmp.getRoot(), null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private void write(String name, String text) throws IOException {
        TestConfigs.write(binDir, name, text);
    }

    @Test
    public void partnerFileIsMergedOverBase() throws IOException {
        write("mobo_config.yml", "global:\n  managementConsoleOwnerGuid: owner-1\n  managementConsoleAddress: 127.0.0.1\n");

        MoboConfig config = MoboConfigInstance.get();

        assertEquals("127.0.0.1", config.getGlobal().getManagementConsoleAddress());
        assertEquals(8080, config.getGlobal().getManagementConsolePort());
        assertEquals("owner-1", config.getGlobal().getManagementConsoleOwnerGuid());
        assertEquals("Generic", config.getDefaultApp().getName());
        assertSame(config, MoboConfigInstance.get());
        assertEquals(true, new File(binDir, "mobo_config_merged.yml").exists());
    }

    @Test
    public void partnerFileWithoutOwnerIsRefused() throws IOException {
        write("mobo_config.yml", "global:\n  managementConsoleAddress: 127.0.0.1\n");
        try {
            MoboConfigInstance.get();
            fail("a config without owner GUID must not load");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void reloadKeepsPreviousConfigWhenNewOneFails() throws IOException, InterruptedException {
        write("mobo_config.yml", "global:\n  managementConsoleOwnerGuid: owner-1\n");
        MoboConfig first = MoboConfigInstance.get();

        Thread.sleep(1100);
        write("mobo_config.yml", "global: [not, a, map\n");
        try {
            MoboConfigInstance.reload();
            fail("a broken partner file must not load");
        } catch (RuntimeException expected) {
        }
        assertSame(first, MoboConfigInstance.get());
    }

    @Test
    public void firstPartnerFileIsAppliedOnABaseOnlyInstall() throws IOException {
        MoboConfigInstance.applyYaml("global:\n  managementConsoleOwnerGuid: owner-2\n".getBytes("UTF-8"));

        assertEquals("owner-2", MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid());
        assertEquals(true, new File(binDir, "mobo_config.yml").exists());
    }

    @Test
    public void textLookupWithALanguageOnlyLocaleFallsBackToTheDefaultLanguage() throws IOException {
        write("mobo_config.yml", "global:\n  managementConsoleOwnerGuid: owner-1\n");
        MoboConfigInstance.get();
        Locale previous = Locale.getDefault();
        Locale.setDefault(new Locale("fr"));
        try {
            assertEquals("Accelerate, Optimize and Protect", LocalizedTextConfig.get("vpnSetupWizardTitle"));
        } finally {
            Locale.setDefault(previous);
        }
    }
}
