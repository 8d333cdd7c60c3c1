/*
 * Checks the order in which LoggerFactory picks its implementation: the system property first,
 * then a service resource on the class path, then the java.util.logging default. Each case loads
 * LoggerFactory in a new URLClassLoader, so a choice made at class load is not carried over
 * between cases.
 */
package com.fendenor.t24.commons.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** LoggerFactory picks its implementation once per class loader, so each case loads it anew. */
public class LoggerFactoryTest {

    private static URL location(Class<?> cls) {
        return cls.getProtectionDomain().getCodeSource().getLocation();
    }

    /** The class of the logger that a fresh LoggerFactory hands out, seeing the extra folder. */
    private static String loggerClass(URL extra) throws Exception {
        // The loader sees only LoggerFactory's code, log4j and the extra folder.
        URL[] urls = {location(LoggerFactory.class), location(org.apache.log4j.Logger.class), extra};
        // Its parent is the system loader's parent, so the test class path is not reached by
        // delegation and LoggerFactory is loaded anew.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> factory = loader.loadClass(LoggerFactory.class.getName());
            // Reflection is needed because the freshly loaded class differs from the one this test
            // compiles against.
            return factory.getMethod("getLogger", String.class).invoke(null, "test").getClass().getSimpleName();
        }
    }

    @After
    public void clearProperty() {
        // Clearing stops a property set by one case from steering the next.
        System.clearProperty(LoggerFactory.FACTORY_CLASS_PROPERTY);
    }

    @Test
    public void propertyThenServiceResourceThenDefault() throws Exception {
        File empty = Files.createTempDirectory("none").toFile();
        File services = Files.createTempDirectory("services").toFile();
        File resource = new File(services, LoggerFactory.RESOURCE_ID);
        resource.getParentFile().mkdirs();
        Files.write(resource.toPath(), "com.fendenor.t24.commons.logging.impl.Log4jLoggerFactory\n"
                .getBytes(StandardCharsets.UTF_8));

        assertEquals("JavaLogger", loggerClass(empty.toURI().toURL()));
        // The service resource names the Log4j factory, so it wins over the default.
        assertEquals("Log4jLogger", loggerClass(services.toURI().toURL()));
        System.setProperty(LoggerFactory.FACTORY_CLASS_PROPERTY, "com.fendenor.t24.commons.logging.impl.JavaLoggerFactory");
        // The property outranks the resource.
        assertEquals("JavaLogger", loggerClass(services.toURI().toURL()));
        System.setProperty(LoggerFactory.FACTORY_CLASS_PROPERTY, "com.fendenor.t24.commons.logging.impl.Log4jLoggerFactory");
        assertEquals("Log4jLogger", loggerClass(empty.toURI().toURL()));
    }
}
