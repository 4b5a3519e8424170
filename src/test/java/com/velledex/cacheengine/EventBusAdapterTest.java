package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cache.ProxyContext;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.cacheengine.manager.AbstractEventHandler;
import com.velledex.cacheengine.manager.BaseCacheManager;
import com.velledex.cacheengine.manager.ManagerException;
import com.velledex.cacheengine.manager.ManagerService;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.TestConfigs;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Callback;
import com.velledex.core.Preferences;
import com.velledex.core.SettingValue;
import com.velledex.f.stats.ListenerTypes.ListenerFactoryBase;
import com.velledex.q.transfer.EntryReader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's event bus behind ReportCallback: onSuccess registers, onCancel posts, onFailure
 * unregisters.
 */
public class EventBusAdapterTest {
    private final EventBusAdapter bus = new EventBusAdapter();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static class RecordingHandler extends AbstractEventHandler {
        final List<String> seen = new ArrayList<String>();

        @Override
        public void handleEvent(SettingValue setting) {
            seen.add(setting.name);
        }
    }

    /** A manager that handles posted settings; its registration fails when told to. */
    private static final class RecordingManager extends RecordingHandler implements ManagerService {
        private final boolean failing;

        RecordingManager(boolean failing) {
            this.failing = failing;
        }

        @Override
        public DynamicCacheAllocator getConfigStore() {
            return null;
        }

        @Override
        public void register(UsageRecorder usageRecorder, Callback<MoboConfig> callback) {
            if (failing) {
                throw new ManagerException("registration failed");
            }
        }

        @Override
        public void update(UsageRecorder usageRecorder, Callback<MoboConfig> callback) {
        }

        @Override
        public void setEnabled(boolean z) {
        }

        @Override
        public void flush() {
        }

        @Override
        public ProxyContext openStream(String str, String str2, EntryReader entryReader, ListenerFactoryBase eventHandler) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, final Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == String.class ? answer : null);
    }

    @Test
    public void registeredHandlersGetPostedSettingsUntilUnregistered() {
        final RecordingHandler handler = new RecordingHandler();
        bus.onSuccess(handler);
        bus.onCancel(new SettingValue("dcp", Boolean.TRUE, 1));
        bus.onCancel("not a setting");
        bus.onFailure(handler);
        bus.onCancel(new SettingValue("later", Boolean.TRUE, 1));
        assertEquals(java.util.Collections.singletonList("dcp"), handler.seen);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unregisteringAnUnknownHandlerFails() {
        bus.onFailure(new RecordingHandler());
    }

    @Test
    public void onlyTheManagerThatRegisteredIsOnTheBus() throws Exception {
        TestConfigs.prepare(tmp.getRoot(), "global:\n  managementConsoleOwnerGuid: owner-1\n");
        final List<RecordingManager> created = new ArrayList<RecordingManager>();
        final BaseCacheManager clients = new BaseCacheManager(null, null, fake(NetworkProbe.class, null), null, null,
                null, null, null, null, null, null, null, null, bus, null, null, null, null, null, null, null, null,
                null, new NetworkSettingsManager(fake(Preferences.class, "Conservative"), null, null, null), null) {
            @Override
            public void activate() {
            }

            @Override
            public void applyFlag(ClientFlag clientFlag) {
            }

            @Override
            protected ManagerService createManager() {
                final RecordingManager manager = new RecordingManager(created.isEmpty());
                created.add(manager);
                return manager;
            }
        };
        assertFalse(clients.queryPolicy(null, null));
        assertTrue(clients.queryPolicy(null, null));
        bus.onCancel(new SettingValue("dcp", Boolean.TRUE, 1));
        assertEquals(new ArrayList<String>(), created.get(0).seen);
        assertEquals(java.util.Collections.singletonList("dcp"), created.get(1).seen);
        clients.refresh();
        bus.onCancel(new SettingValue("later", Boolean.TRUE, 1));
        assertEquals(java.util.Collections.singletonList("dcp"), created.get(1).seen);
    }
}
