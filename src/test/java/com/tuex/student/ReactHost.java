package com.tuex.student;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * The part of the React Native host that cannot load on a desktop JVM, and no more: its JS engine
 * and bridge are native libraries. It makes the modules and view managers through the app's own
 * package list, hands them the promises and the current React context that the bridge would, and
 * records the events that they emit to JS. The rest (the app, its activities, the SDKs) is real.
 */
public class ReactHost {
    private static ReactApplicationContext current;

    /** What JS has received: the arguments of each promise's resolve or reject. */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    /** The device events emitted to JS, each as {name, data}. */
    public final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    public final ReactApplicationContext context;
    private final List<NativeModule> modules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();

    public ReactHost() {
        context = new ReactApplicationContext(MainApplication.getInstance()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                        (proxy, method, args) -> events.add(args)));
            }

            /** The modules that this host made; React Native's own ones are not made here. */
            @Override
            public <T extends NativeModule> T getNativeModule(Class<T> type) {
                for (NativeModule module : modules) {
                    if (type.isInstance(module)) return type.cast(module);
                }
                return null;
            }
        };
        current = context;
        for (ReactPackage reactPackage : MainApplication.getInstance().getReactNativeHost()
                .getReactInstanceManager().getPackages()) {
            // React Native's own TurboModule packages are made lazily by the bridge, not here.
            if (!(reactPackage instanceof TurboReactPackage)) {
                modules.addAll(reactPackage.createNativeModules(context));
                viewManagers.addAll(reactPackage.createViewManagers(context));
            }
        }
    }

    /** Starts the app's launcher activity as Android does, with the intent that opened it. */
    public MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new AssertionError("no module " + name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewManager> T viewManager(String name) {
        for (ViewManager manager : viewManagers) {
            if (manager.getName().equals(name)) return (T) manager;
        }
        throw new AssertionError("no view manager " + name);
    }

    public Promise promise() {
        return new PromiseImpl(answers::add, answers::add);
    }

    /** The value of the next promise to settle. */
    public Object answer() throws InterruptedException {
        Object[][] settled = new Object[1][];
        runUntil(() -> (settled[0] = answers.poll()) != null);
        return settled[0][0];
    }

    /** The data of the next event of that name; the events before it are passed over. */
    public Object event(String name) throws InterruptedException {
        Object[][] found = new Object[1][];
        runUntil(() -> {
            for (Object[] event; (event = events.poll()) != null; ) {
                if (name.equals(event[0])) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0][1];
    }

    /** Runs the main thread, as Android would, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** SoLoader's test mode, as the native libraries can't load here. */
    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {
            SoLoader.setInTestMode();
        }
    }

    /** Java maps and arrays where the bridge makes native ones. */
    @Implements(com.facebook.react.bridge.Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /** The React context that the bridge would have made once JS had loaded. */
    @Implements(ReactInstanceManager.class)
    public static class ShadowReactInstanceManager {
        @Implementation
        protected ReactContext getCurrentReactContext() {
            return current;
        }
    }
}
