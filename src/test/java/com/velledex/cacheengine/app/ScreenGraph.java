package com.velledex.cacheengine.app;

import android.content.Context;

import com.velledex.cacheengine.CacheAccessor;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.core.OptimizationGuard;
import com.velledex.core.Preferences;
import com.velledex.core.PreferencesImpl;
import com.velledex.core.SettingDefaults;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Test stand-in for the Dagger graph the screens pull from CacheHolder: each inject(...) fills the
 * target's @Inject fields whose type is bound here; unbound fields stay null.
 */
public final class ScreenGraph {

    /**
     * Keys must match the exact class. A field or return type of a subclass or interface of a
     * bound type finds nothing.
     */
    private final Map<Class<?>, Object> bindings = new HashMap<>();

    public <T> ScreenGraph bind(Class<T> type, T value) {
        // Binding the same type again replaces the earlier value.
        bindings.put(type, value);
        return this;
    }

    public void install() {
        final Object component = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CacheEngineComponent.class}, (proxy, method, args) -> {
                    // Any one-argument method named inject... fills fields. Other calls answer by
                    // return type, or null when that type is unbound.
                    if (method.getName().startsWith("inject") && args != null && args.length == 1) {
                        injectFields(args[0]);
                        return null;
                    }
                    return bindings.get(method.getReturnType());
                });
        // store is ignored, and load always returns the same component.
        CacheHolder.INSTANCE.setCache(new CacheAccessor() {
            @Override
            public void store(Object object) {
            }

            @Override
            public Object load() {
                return component;
            }
        });
    }

    private void injectFields(Object target) throws IllegalAccessException {
        // Walks up the superclasses so inherited @Inject fields are filled too.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields whose type is not bound keep their current value.
                if (field.isAnnotationPresent(Inject.class) && bindings.containsKey(field.getType())) {
                    // Needed to set private and protected fields.
                    field.setAccessible(true);
                    field.set(target, bindings.get(field.getType()));
                }
            }
        }
    }

    /** An interface whose every call answers false, 0 or null, unless overridden by name. */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class || r == long.class || r == short.class || r == byte.class) {
                return r == long.class ? (Object) 0L : (Object) 0;
            }
            return null;
        });
    }

    /**
     * One SettingDefaults instance is shared by the preferences and the guard.
     */
    public static Preferences preferences(Context context, String name) {
        SettingDefaults defaults = new SettingDefaults();
        return new PreferencesImpl(new SharedPreferencesStore(context.getSharedPreferences(name, Context.MODE_PRIVATE)),
                defaults, new OptimizationGuard(defaults));
    }

    /** Loads the shipped configuration the way the app installs it: copied into the bin folder. */
    public static void loadConfig(File dir) throws IOException {
        File bin = new File(dir, "bin");
        File user = new File(dir, "user");
        bin.mkdirs();
        user.mkdirs();
        for (String name : new String[]{"mobo_config_base.yml", "mobo_config.yml"}) {
            // The path is relative to the working directory, so the test must run from the module
            // root. REPLACE_EXISTING lets repeated loads overwrite earlier copies.
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Both directories are set with a trailing separator.
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(user.getAbsolutePath() + File.separator);
        // The parser factory must be set before the reset and get, which load the config now, so a
        // bad config fails here.
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
        MoboConfigInstance.get();
    }
}
